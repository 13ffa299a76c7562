package com.ixsanex.sdk.internalcallback;

import com.ixsanex.sdk.internalmodel.ActivityBandData;
import com.ixsanex.sdk.internalmodel.UserWeightData;
import com.ixsanex.sdk.model.ErrorInfo;

import java.util.List;

/**
 * Result of a band sync: a tracker reports its days (weights null), a scale its readings
 * (days null).
 */
public interface BluetoothCallback {
    void onSuccess(List<ActivityBandData> activityBandDataList, List<UserWeightData> userWeightDataList);

    void onFailed(ErrorInfo error);
}
