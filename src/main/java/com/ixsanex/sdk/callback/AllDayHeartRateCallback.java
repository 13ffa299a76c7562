package com.ixsanex.sdk.callback;

import com.ixsanex.sdk.model.AllDayHeartRate;
import com.ixsanex.sdk.model.ErrorInfo;

import java.util.List;

/**
 * Result of IxsanexManager.getAllDayHeartRate; the list may be null.
 */
public interface AllDayHeartRateCallback {
    void onSuccess(List<AllDayHeartRate> allDayHeartRates);

    void onFailed(ErrorInfo error);
}
