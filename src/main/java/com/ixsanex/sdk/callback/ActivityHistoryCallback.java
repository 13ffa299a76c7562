package com.ixsanex.sdk.callback;

import com.ixsanex.sdk.model.DailyActivity;
import com.ixsanex.sdk.model.ErrorInfo;

import java.util.List;

/**
 * Result of IxsanexManager.getActivityHistory: one entry per day.
 */
public interface ActivityHistoryCallback {
    void onSuccess(List<DailyActivity> dailyActivities);

    void onFailed(ErrorInfo error);
}
