package com.ixsanex.sdk.callback;

import com.ixsanex.sdk.model.ErrorInfo;
import com.ixsanex.sdk.model.GeneralResponse;

/**
 * Result of one server request made through ServerManager. A 2xx reply goes to onRequestSuccess
 * (with null when its body could not be parsed); every other outcome to onRequestFailed.
 */
public interface BaseCallback {
    void onRequestSuccess(GeneralResponse generalResponse);

    void onRequestFailed(ErrorInfo error);
}
