/*
 * Receives the SleepDuration days on success, or an ErrorInfo describing the failure.
 */
package com.ixsanex.sdk.callback;

import com.ixsanex.sdk.model.ErrorInfo;
import com.ixsanex.sdk.model.SleepDuration;

import java.util.List;

/**
 * Result of IxsanexManager.getSleepDuration.
 */
public interface SleepDurationHistoryCallback {
    void onSuccess(List<SleepDuration> sleepDurations);

    void onFailed(ErrorInfo error);
}
