package com.ixsanex.sdk.callback;

import com.ixsanex.sdk.model.ErrorInfo;

import java.util.List;

/**
 * Result of a list request; the list may be null.
 */
public interface DataCallback<T> {
    void onSuccess(List<T> data);

    void onFailed(ErrorInfo error);
}
