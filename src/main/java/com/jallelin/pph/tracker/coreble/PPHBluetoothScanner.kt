/*
 * Scans for BLE peripherals through the adapter's LE scanner, using this object as the scan
 * callback. scanPeripheral stores one callback. onScanResult calls it for each result, and
 * onScanFailed calls it with a mapped error. scanUniquePeripheral builds on this to find exactly
 * one device with a given name before a timeout. retrievePeripheral looks a device up by address
 * without scanning.
 */
package com.jallelin.pph.tracker.coreble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.models.PPHTrackerError

import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

open class PPHBluetoothScanner(
    private val bluetoothAdapter: BluetoothAdapter,
    private val scanSettings: ScanSettings,
    private val scanFilters: List<ScanFilter>
) : ScanCallback(), PPHLoggable {

    /**
     * A single slot: a newer scan replaces the callback of an earlier one.
     */
    private var scanPeripheralCallback: ((PPHTrackerError?, BluetoothDevice?) -> Unit)? = null

    fun scanPeripheral(callback: (PPHTrackerError?, BluetoothDevice?) -> Unit) {
        this.scanPeripheralCallback = callback

        logInfo("Starting scan")
        // bluetoothLeScanner is null while Bluetooth is off, which is reported as BleIsOff.
        this.bluetoothAdapter.bluetoothLeScanner?.startScan(scanFilters, scanSettings, this)
            ?: callback(PPHTrackerError.BleIsOff, null)
    }

    open fun scanUniquePeripheral(filterName: String, timeout: Long, callback: (PPHTrackerError?, BluetoothDevice?) -> Unit) {
        // Keyed by address, so repeated results from the same device count as one peripheral.
        val peripheralsFound = HashMap<String, BluetoothDevice>()
        val timer = Timer()
        // After timeout milliseconds, on the Timer's thread, the scan stops and the count decides
        // the outcome: one device returns it, none gives TrackerNotFound, and two or more give
        // OTADuplicateDfuTempo4TrackerFound.
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                this@PPHBluetoothScanner.stopScanning()
                when {
                    peripheralsFound.size == 1 -> {
                        val device = peripheralsFound[peripheralsFound.keys.first()]
                        callback.invoke(null, device)
                    }
                    peripheralsFound.size < 1 -> {
                        callback.invoke(PPHTrackerError.TrackerNotFound, null)
                    }
                    else -> {
                        callback.invoke(PPHTrackerError.OTADuplicateDfuTempo4TrackerFound, null)
                    }
                }
            }
        }, timeout)
        scanPeripheral { error, device ->
            // A scan that fails ends the search with its error instead of waiting for the timeout.
            if (error != null) {
                timer.cancel()
                callback.invoke(error, null)
            } else if (device != null && device.name == filterName) {
                // Devices whose name differs from filterName, or is null, are ignored.
                peripheralsFound[device.address] = device
                // A second distinct device with the same name ends the scan early instead of
                // waiting for the timeout, which is then cancelled.
                if (peripheralsFound.size >= 2) {
                    timer.cancel()
                    this@PPHBluetoothScanner.stopScanning()
                    callback.invoke(PPHTrackerError.OTADuplicateDfuTempo4TrackerFound, null)
                }
            }
        }
    }

    fun retrievePeripheral(
            identifier: String
    ): BluetoothDevice? {
        // checkBluetoothAddress accepts only upper-case hex, so "aa:bb:cc:dd:ee:ff" becomes
        // "AA:BB:CC:DD:EE:FF" before the check. Invalid input returns null instead of throwing in
        // getRemoteDevice.
        val correctAddress = identifier.uppercase(Locale.ROOT)
        return if (!BluetoothAdapter.checkBluetoothAddress(correctAddress)) {
            null
        } else this.bluetoothAdapter.getRemoteDevice(correctAddress)
    }

    fun stopScanning() {
        logInfo("Stopping scan")
        // Does nothing while Bluetooth is off, because the scanner is then null.
        this.bluetoothAdapter.bluetoothLeScanner?.stopScan(this)
    }

    // ===================== BLE Callbacks =====================
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        // Results are forwarded only while a scanPeripheral callback is set.
        result ?: return
        scanPeripheralCallback?.let {
            logInfo("Found peripheral: ${result.device.name}/${result.device.address}")
            it.invoke(null, result.device)
        }
    }

    /**
     * Batch results are ignored; devices reach callers only through onScanResult.
     */
    override fun onBatchScanResults(results: MutableList<ScanResult>) {
    }

    override fun onScanFailed(errorCode: Int) {
        scanPeripheralCallback?.let {
            logError("Scanning failed with status: $errorCode")

            // Maps the scanner's error code to a tracker error, falling back to Unknown for any
            // code not listed.
            val error = when (errorCode) {
                ScanCallback.SCAN_FAILED_ALREADY_STARTED -> PPHTrackerError.IsScanning
                ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                    // From Android 12 on, a registration failure is reported as a missing connect
                    // permission; earlier versions get Unknown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PPHTrackerError.BluetoothConnectPermissionNotGranted
                    } else {
                        PPHTrackerError.Unknown
                    }
                }
                else -> PPHTrackerError.Unknown
            }
            it.invoke(error, null)
        }
    }
}
