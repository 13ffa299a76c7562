package com.ixsanex.sdk.callback;

import com.ixsanex.sdk.model.ErrorInfo;

/**
 * Result of IxsanexManager.checkAuthorization: whether the stored token is still accepted.
 */
public interface CheckAuthorizeCallback {
    void onAuthorizationSuccess();

    void onAuthorizationFailed(ErrorInfo error);
}
