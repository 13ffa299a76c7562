// Stand-in for OpenCV's WeChat QR code detector (native code only): hands the bitmap on to ZXing's QR reader.
package org.opencv;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WeChatQRCodeDetector {
    /** The texts of the QR codes in the bitmap; empty when there is none. */
    public static List<String> detectAndDecode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        List<String> texts = new ArrayList<>();
        try {
            for (Result result : new QRCodeMultiReader().decodeMultiple(image, Map.of(DecodeHintType.TRY_HARDER, true))) {
                texts.add(result.getText());
            }
        } catch (NotFoundException e) {
            // no code in the frame
        }
        return texts;
    }
}
