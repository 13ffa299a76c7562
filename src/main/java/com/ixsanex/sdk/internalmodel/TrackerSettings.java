/*
 * Holds the tracker options: a sync timeout, three sync switches and a minimum RSSI.
 */
package com.ixsanex.sdk.internalmodel;

/**
 * Mirrors the fields of ScaleSettings in a separate class, so the two must be changed side by side
 * to stay alike.
 */
public class TrackerSettings {
    /**
     * Boxed types mean each field reads as null until its setter runs. Assigning a null result to
     * a primitive double, boolean or int throws NullPointerException.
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
