package com.ixsanex.sdk.callback;

import com.ixsanex.sdk.model.ErrorInfo;
import com.ixsanex.sdk.model.WeightData;

import java.util.List;

/**
 * Result of IxsanexManager.getWeightHistory; the list may be null.
 */
public interface WeightHistoryCallback {
    void onSuccess(List<WeightData> weightDatas);

    void onFailed(ErrorInfo error);
}
