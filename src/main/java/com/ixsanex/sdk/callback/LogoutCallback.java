/*
 * Either logout succeeded or an ErrorInfo explains why not.
 */
package com.ixsanex.sdk.callback;

import com.ixsanex.sdk.model.ErrorInfo;

/**
 * Result of IxsanexManager.logout.
 */
public interface LogoutCallback {
    void onLogoutSuccess();

    void onLogoutFailed(ErrorInfo error);
}
