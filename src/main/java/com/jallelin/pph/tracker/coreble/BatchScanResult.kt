/*
 * Wraps a BLE scan result so results sharing a device address count as equal, exposing its name
 * and signal strength.
 */
package com.jallelin.pph.tracker.coreble

import android.bluetooth.le.ScanResult
import java.util.Objects

class BatchScanResult(val peripheral: ScanResult) {
    val name = peripheral.device.name
    val rssi = peripheral.rssi

    override fun equals(other : Any?) = hashCode() == (other?.hashCode() ?: 0)
    override fun hashCode(): Int = Objects.hash(peripheral.device.address)
}
