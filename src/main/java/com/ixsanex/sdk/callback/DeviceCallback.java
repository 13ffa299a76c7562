/*
 * A getDevices caller receives either the device list or an ErrorInfo here.
 */
package com.ixsanex.sdk.callback;

import com.ixsanex.sdk.model.ErrorInfo;
import com.ixsanex.sdk.model.IxsanexDevice;

import java.util.List;

/**
 * Result of IxsanexManager.getDevices.
 */
public interface DeviceCallback {
    void onSuccess(List<IxsanexDevice> devices);

    void onFailed(ErrorInfo error);
}
