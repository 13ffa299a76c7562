// Part of the Android host (Robolectric): YuvImage.compressToJpeg is native code that Robolectric
// leaves empty; this shadow encodes the NV21 frame as a JPEG with the JDK's ImageIO.
package com.dradano.start;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage yuv;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Only NV21 frames are encoded; any other format returns false and writes nothing to the
        // stream.
        if (yuv.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] data = yuv.getYuvData();
        int width = yuv.getWidth();
        int height = yuv.getHeight();
        // The image covers only the rectangle, so each pixel is written at its offset from the
        // rectangle's top-left corner.
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = data[y * width + x] & 0xFF;
                // NV21 stores width*height luma bytes, then interleaved V,U pairs, one pair per
                // 2x2 block; for width 4, height 2 and pixel (3,1) that is 8 + 0*4 + 1*2 = 10.
                int chroma = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (data[chroma] & 0xFF) - 128;
                int u = (data[chroma + 1] & 0xFF) - 128;
                // BT.601 video range
                float c = 1.164f * (luma - 16);
                // Luma 16 with neutral chroma gives c = 0 (black); luma 235 gives 1.164*219 ≈
                // 254.9, which clamps to 255.
                int r = clamp(c + 1.596f * v);
                int g = clamp(c - 0.813f * v - 0.391f * u);
                int b = clamp(c + 2.018f * u);
                image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Android's 0-100 quality maps to ImageIO's 0.0-1.0 scale, so 90 becomes 0.9.
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Disposal runs on success and failure alike, releasing the writer.
            writer.dispose();
        }
    }

    /**
     * Rounds to the nearest integer, then limits it to 0-255: 270.3 gives 255 and -5 gives 0.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
