/*
 * Runs a BLE scan that collects each distinct named device and reports the whole list, strongest
 * signal first, every time a new device appears. batchScan resets the collected set and starts the
 * scan with this object as the scan callback. Results arrive in onScanResult, which skips repeats
 * by device address. onScanFailed maps platform failure codes to tracker errors. Only one listener
 * is held, so a new batchScan replaces the previous one.
 */
package com.jallelin.pph.tracker.coreble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import com.jallelin.pph.tracker.models.PPHTrackerError

class PPHBluetoothBatchScanner(
    private val bluetoothAdapter: BluetoothAdapter,
    private val scanSettings: ScanSettings,
    private val scanFilters: List<ScanFilter>
) :
    PPHBluetoothScanner(bluetoothAdapter, scanSettings, scanFilters) {
    private var scanPeripheralsCallback: ((peripherals: List<ScanResult>, error: PPHTrackerError?) -> Unit)? =
        null

    /**
     * Reset on every batchScan. BatchScanResult equality is keyed on device address, so repeat
     * advertisements add nothing.
     */
    private var batchPeripherals: HashSet<BatchScanResult> = hashSetOf()

    @SuppressLint("MissingPermission")
    fun batchScan(callback: (peripherals: List<ScanResult>, error: PPHTrackerError?) -> Unit) {
        this.scanPeripheralsCallback = callback

        logInfo("Starting batch scan")

        this.batchPeripherals = hashSetOf()
        // bluetoothLeScanner is null while Bluetooth is off, which is reported as BleIsOff.
        bluetoothAdapter.bluetoothLeScanner?.startScan(
            this.scanFilters,
            scanSettings,
            this
        ) ?: callback(arrayListOf(), PPHTrackerError.BleIsOff)
    }

    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        result?.let {
            // Devices without an address or an advertised name are never collected or reported.
            if (it.device.address != null && it.device.name != null) {
                val batchScanResult = BatchScanResult(it)
                if (!batchPeripherals.contains(batchScanResult)) {
                    batchPeripherals.add(batchScanResult)
                    scanPeripheralsCallback?.invoke(
                        this.batchPeripherals.toMutableList().run {
                            // Sorting works on a copy, so the set is untouched. For example,
                            // devices at -70, -40 and -55 dBm are reported as -40, -55, -70.
                            if (this.size > 1) {
                                this.sortByDescending { item ->
                                    item.rssi
                                }
                            }

                            map { scanResult ->
                                scanResult.peripheral
                            }.toMutableList()
                        },
                        null
                    )
                }
            }
        }
    }

    override fun onScanFailed(errorCode: Int) {
        logError("Batch Scanning failed with status: $errorCode")
        scanPeripheralsCallback?.invoke(
            arrayListOf(), when (errorCode) {
                ScanCallback.SCAN_FAILED_ALREADY_STARTED -> PPHTrackerError.IsScanning
                // On Android 12 and later, a registration failure is reported as a missing connect
                // permission. Earlier versions report it as unknown.
                ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PPHTrackerError.BluetoothConnectPermissionNotGranted else PPHTrackerError.Unknown
                else -> PPHTrackerError.Unknown
            }
        )
    }
}
