// Part of the start command: plays react-native-camera's part for the barcode task. It turns a QR
// image made with ZXing into an NV21 camera frame, runs WeChatBarcodeDetectorAsyncTask on it and
// records what the task's delegate receives.
package com.dradano.start;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.reactnative.camera.tasks.BarcodeDetectorAsyncTaskDelegate;
import org.reactnative.camera.tasks.WeChatBarcodeDetectorAsyncTask;

import java.util.Arrays;

public class CameraSteps {
    /** What the delegate received. */
    public static class Detected implements BarcodeDetectorAsyncTaskDelegate {
        public WritableArray barcodes;
        public int width;
        public int height;
        public boolean sameFrame;
        public volatile boolean completed;
        private final byte[] frame;

        Detected(byte[] frame) {
            this.frame = frame;
        }

        @Override
        public void onBarcodesDetected(WritableArray barcodes, int width, int height, byte[] imageData) {
            this.barcodes = barcodes;
            this.width = width;
            this.height = height;
            this.sameFrame = imageData == frame;
        }

        @Override
        public void onBarcodeDetectingTaskCompleted() {
            completed = true;
        }

        @Override
        public String toString() {
            return "onBarcodesDetected(" + Arguments.toJson(barcodes) + ", " + width + ", " + height
                    + (sameFrame ? ", the frame" : ", another buffer") + ")" + (completed ? ", onBarcodeDetectingTaskCompleted()" : "");
        }
    }

    /**
     * An NV21 frame (luma plane, then interleaved V/U at half resolution) showing the text as a QR
     * code centred in the frame, black on white; a null text gives a plain grey frame.
     */
    public static byte[] frame(String text, int width, int height) throws Exception {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) (text == null ? 128 : 235));
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        if (text != null) {
            int size = Math.min(width, height) * 3 / 4;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            int left = (width - size) / 2;
            int top = (height - size) / 2;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (code.get(x, y)) {
                        nv21[(top + y) * width + left + x] = 16;
                    }
                }
            }
        }
        return nv21;
    }

    /** Runs the task on the frame as react-native-camera does and waits for its completion. */
    public static Detected detect(byte[] frame, int width, int height, long timeoutMs) {
        Detected detected = new Detected(frame);
        new WeChatBarcodeDetectorAsyncTask(frame, width, height, detected).execute();
        Js.waitFor(() -> detected.completed, timeoutMs);
        return detected;
    }

    /** The step {"barcode": {"text": …, "width": …, "height": …}}; no text: a frame with no code. */
    public static String run(Object spec) throws Exception {
        java.util.Map<String, Object> map = Js.map(spec);
        int width = ((Number) map.getOrDefault("width", 640.0)).intValue();
        int height = ((Number) map.getOrDefault("height", 480.0)).intValue();
        return "delegate <- " + detect(frame((String) map.get("text"), width, height), width, height, 10000);
    }
}
