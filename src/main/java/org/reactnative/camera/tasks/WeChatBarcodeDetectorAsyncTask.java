/*
 * Runs QR code detection on one camera frame off the main thread and hands the decoded strings to
 * a delegate as React Native maps. doInBackground calls wechatParse, which turns the raw frame
 * into a Bitmap and passes it to WeChatQRCodeDetector. It then reports the results and completion
 * to the delegate, in that order.
 */
package org.reactnative.camera.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.opencv.WeChatQRCodeDetector;

public class WeChatBarcodeDetectorAsyncTask extends AsyncTask<Void, Void, Void> {

  private byte[] mImageData;
  private int mWidth;
  private int mHeight;
  private BarcodeDetectorAsyncTaskDelegate mDelegate;

  public WeChatBarcodeDetectorAsyncTask(
    byte[] imageData,
    int width,
    int height,
    BarcodeDetectorAsyncTaskDelegate delegate) {
    mImageData = imageData;
    mWidth = width;
    mHeight = height;
    mDelegate = delegate;
  }

  @Override
  protected Void doInBackground(Void... ignored) {
    WritableArray result = wechatParse();
    // Both delegate calls run on the background thread; results are sent before the completion
    // signal.
    mDelegate.onBarcodesDetected(result, mWidth, mHeight, mImageData);
    mDelegate.onBarcodeDetectingTaskCompleted();
    return null;
  }

  private WritableArray wechatParse() {
    // mImageData must be an NV21 frame of exactly mWidth by mHeight; passing null strides lets
    // YuvImage compute the default row strides.
    YuvImage yuv = new YuvImage(mImageData, ImageFormat.NV21, mWidth, mHeight, null);
    ByteArrayOutputStream output = new ByteArrayOutputStream();

    // The whole frame is encoded as a JPEG at quality 100 so that BitmapFactory can decode it into
    // the Bitmap the detector takes.
    yuv.compressToJpeg(new Rect(0, 0, mWidth, mHeight), 100, output);
    byte[] bytes = output.toByteArray();
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

    WritableArray serializedBarcodes = Arguments.createArray();
    // If decoding fails, an empty array is returned, so the delegate is still called, just with no
    // barcodes.
    if(bitmap == null) {
      return serializedBarcodes;
    }
    List<String> decoded = WeChatQRCodeDetector.detectAndDecode(bitmap);

    for(String barcode: decoded){
      WritableMap pendingMap = Arguments.createMap();
      // The detector returns only decoded text, so data and dataRaw hold the same string and type
      // and format are fixed placeholders.
      pendingMap.putString("detector", "opencv");
      pendingMap.putString("data", barcode);
      pendingMap.putString("dataRaw", barcode);
      pendingMap.putString("type", "UNKNOWN_TYPE");
      pendingMap.putString("format", "UNKNOWN_FORMAT");

      WritableMap boundsMap = Arguments.createMap();

      WritableMap originMap = Arguments.createMap();
      // Every bound is zero because detectAndDecode gives no position for a code.
      originMap.putDouble("x", 0);
      originMap.putDouble("y", 0);
      boundsMap.putMap("origin", originMap);

      WritableMap sizeMap = Arguments.createMap();
      sizeMap.putDouble("width", 0);
      sizeMap.putDouble("height", 0);
      boundsMap.putMap("size", sizeMap);

      pendingMap.putMap("bounds", boundsMap);
      serializedBarcodes.pushMap(pendingMap);
    }

    return serializedBarcodes;
  }
}
