package com.ixsanex.sdk.callback;

import com.ixsanex.sdk.model.ErrorInfo;

/**
 * Result of IxsanexManager.authorize (the login web page).
 */
public interface LoginCallback {
    void onLoginSuccess();

    void onLoginFailed(ErrorInfo error);

    void onLoginCancelled();
}
