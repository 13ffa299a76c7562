// Stand-in for the Realsil (Realtek) OTA SDK (not served; a device: it plays the OTA target).
package com.realsil.sdk.dfu.model;

/** Bytes of the image sent so far, out of the image size. */
public class DfuProgressInfo {
    private final long bytesSent;
    private final long imageSize;

    public DfuProgressInfo(long bytesSent, long imageSize) {
        this.bytesSent = bytesSent;
        this.imageSize = imageSize;
    }

    /** Percent of the image sent, 0..100. */
    public int getProgress() {
        return imageSize == 0 ? 100 : (int) (bytesSent * 100 / imageSize);
    }

    @Override
    public String toString() {
        return "DfuProgressInfo(" + bytesSent + "/" + imageSize + ")";
    }
}
