// Device stand-in for the Ixsanex band layer (its radio protocol is not in this repository): picks a device from a scan.
package com.ixsanex.sdk.ble;

import java.util.Set;

/**
 * Chooses the tracker with the strongest signal, or the scale that holds the given account.
 */
public class BluetoothHelper {
    private static final BluetoothHelper instance = new BluetoothHelper();

    public static BluetoothHelper getInstance() {
        return instance;
    }

    private BluetoothHelper() {
    }

    public BLEDevice getNearestDevice(Set<BLEDevice> devices) {
        BLEDevice nearest = null;
        for (BLEDevice device : devices) {
            if (nearest == null || device.rssi > nearest.rssi) {
                nearest = device;
            }
        }
        return nearest;
    }

    public BLEDevice getUserScaleDevice(Set<BLEDevice> devices, String accountID) {
        for (BLEDevice device : devices) {
            if (device.accountID != null && device.accountID.equals(accountID)) {
                return device;
            }
        }
        return null;
    }
}
