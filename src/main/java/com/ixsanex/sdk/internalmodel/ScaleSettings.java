/*
 * Holds the scale options: a sync timeout, three sync switches and a minimum RSSI.
 */
package com.ixsanex.sdk.internalmodel;

/**
 * Has the same fields as TrackerSettings but is a separate class, so a field added to one is not
 * added to the other.
 */
public class ScaleSettings {
    /**
     * Every field is a boxed type and is null until set. Unboxing a null getter result into a
     * primitive double, boolean or int throws NullPointerException.
     */
    private Double syncTimeout;
    private Boolean needToSyncWithDevice;
    private Boolean needToSyncWithServer;
    private Boolean continueIfSyncFailed;
    private Integer minRssi;

    public Double getSyncTimeout() {
        return syncTimeout;
    }

    public void setSyncTimeout(Double syncTimeout) {
        this.syncTimeout = syncTimeout;
    }

    public Boolean getNeedToSyncWithDevice() {
        return needToSyncWithDevice;
    }

    public void setNeedToSyncWithDevice(Boolean needToSyncWithDevice) {
        this.needToSyncWithDevice = needToSyncWithDevice;
    }

    public Boolean getNeedToSyncWithServer() {
        return needToSyncWithServer;
    }

    public void setNeedToSyncWithServer(Boolean needToSyncWithServer) {
        this.needToSyncWithServer = needToSyncWithServer;
    }

    public Boolean getContinueIfSyncFailed() {
        return continueIfSyncFailed;
    }

    public void setContinueIfSyncFailed(Boolean continueIfSyncFailed) {
        this.continueIfSyncFailed = continueIfSyncFailed;
    }

    public Integer getMinRssi() {
        return minRssi;
    }

    public void setMinRssi(Integer minRssi) {
        this.minRssi = minRssi;
    }
}
