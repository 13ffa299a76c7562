// The Tempo4 in DFU mode (a device): advertises as "Dfu1963e" once the tracker accepted the DFU
// command, for ota/Tempo4OTA's scan and the Nordic DFU library's connection.
package com.dradano.start;

import android.bluetooth.BluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

public class Tempo4DfuTarget {
    final String name;
    final String address;

    Tempo4DfuTarget(String name, String address) {
        this.name = name;
        this.address = address;
    }

    Tempo4DfuTarget start() {
        BluetoothDevice device = Tempo4Device.adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        Tempo4Device.advertise(device, name, Tempo4Device.SERVICE);
        return this;
    }

    void stop() {
    }
}
