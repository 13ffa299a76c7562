// Stand-in for react-native-camera (the host of the barcode task): the delegate its frame tasks report to.
package org.reactnative.camera.tasks;

import com.facebook.react.bridge.WritableArray;

public interface BarcodeDetectorAsyncTaskDelegate {
    void onBarcodesDetected(WritableArray barcodes, int width, int height, byte[] imageData);

    void onBarcodeDetectingTaskCompleted();
}
