package com.ixsanex.sdk.model;

import com.ixsanex.sdk.IxsanexManager;

import java.util.List;

/**
 * A device on the user's account. The server sends a tracker with a deviceId and a scale with a
 * macAddress, version, password, productCode and its users; getDevices normalises them.
 */
public class IxsanexDevice {
    private String deviceId;
    private String macAddress;
    private String version;
    private String firmwareVersion;
    private String productCode;
    private String password;
    private List<SenseUser> senseUsers;
    private IxsanexManager.IxsanexDeviceType ixsanexDeviceType;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getPassword() {
        return password;
    }

    public List<SenseUser> getSenseUsers() {
        return senseUsers;
    }

    public void setIxsanexDeviceType(IxsanexManager.IxsanexDeviceType ixsanexDeviceType) {
        this.ixsanexDeviceType = ixsanexDeviceType;
    }

    /**
     * A user of a scale: the scale picks its reading by accountID, and height (cm) gives the BMI.
     */
    public static class SenseUser {
        private String accountID;
        private Integer height;

        public String getAccountID() {
            return accountID;
        }

        public Integer getHeight() {
            return height;
        }
    }
}
