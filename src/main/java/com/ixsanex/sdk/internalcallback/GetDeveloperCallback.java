package com.ixsanex.sdk.internalcallback;

import com.ixsanex.sdk.model.ErrorInfo;

/**
 * Result of fetching the developer settings; on success they are cached in DeveloperSettingsHelper.
 */
public interface GetDeveloperCallback {
    void onSuccess();

    void onFailed(ErrorInfo error);
}
