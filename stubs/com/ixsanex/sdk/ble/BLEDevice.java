// Device stand-in for the Ixsanex band layer (its radio protocol is not in this repository): a device seen in a scan.
package com.ixsanex.sdk.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned band or scale: the Android device, its signal strength and, for a scale, the account
 * whose user it holds.
 */
public class BLEDevice {
    private final BluetoothDevice device;
    final int rssi;
    final String accountID;

    BLEDevice(BluetoothDevice device, int rssi, String accountID) {
        this.device = device;
        this.rssi = rssi;
        this.accountID = accountID;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
