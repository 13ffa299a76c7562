/*
 * Receives a download's outcome: either the saved file's absolute path or an error message.
 */
package com.jallelin.h365.common.downloader;

public interface DownloadServiceCallback {
    void onDownloadFile(String filepath);
    void onError(String message);
}
