/*
 * Runs barcode detection through CameraSteps on a generated frame of the given size, with text to
 * encode or null for none, and a limit of 10000. The tests check the Detected result: whether it
 * completed, the barcodes array passed on with each code's data and detector, and the frame width.
 */
package org.reactnative.camera.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradano.start.CameraSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatBarcodeDetectorAsyncTaskTest {
    @Test
    public void qrFrameIsDecodedForTheDelegate() throws Exception {
        CameraSteps.Detected detected = CameraSteps.detect(CameraSteps.frame("H365 check-in 42", 640, 480), 640, 480, 10000);
        assertTrue(detected.completed);
        assertEquals(1, detected.barcodes.size());
        assertEquals("H365 check-in 42", detected.barcodes.getMap(0).getString("data"));
        assertEquals("opencv", detected.barcodes.getMap(0).getString("detector"));
        assertEquals(640, detected.width);
    }

    @Test
    public void frameWithoutCodeGivesEmptyArray() throws Exception {
        CameraSteps.Detected detected = CameraSteps.detect(CameraSteps.frame(null, 320, 240), 320, 240, 10000);
        assertTrue(detected.completed);
        // Detection still completes when nothing is found, so no code shows up as an empty array
        // and not as a missing result.
        assertEquals(0, detected.barcodes.size());
    }
}
