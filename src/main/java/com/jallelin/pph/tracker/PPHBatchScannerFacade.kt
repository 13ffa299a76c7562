/*
 * Runs a Bluetooth LE batch scan for devices whose names start with a given prefix and reports the
 * matching names through sendMessage, or a problem through sendErrorMessage. The init block builds
 * a low-latency scanner with no filters. batchScan then checks permissions first and Bluetooth
 * status second, clears earlier results, arms a 30-second timeout and starts scanning. Each
 * scanner callback filters and sorts the results into trackerList, whose observer logs them and
 * forwards their names. The timeout task and stopScan share the timer field, and the timeout stops
 * the scan only if nothing has matched.
 */
package com.jallelin.pph.tracker

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.jallelin.pph.tracker.coreble.PPHBleActivityEventManager
import com.jallelin.pph.tracker.coreble.PPHBluetoothBatchScanner
import com.jallelin.pph.tracker.coreble.PPHPermissionManager
import com.jallelin.pph.tracker.models.PPHTrackerError
import java.util.Timer
import java.util.TimerTask
import kotlin.properties.Delegates

class PPHBatchScannerFacade(
    private val context: Context,
    private val activity: Activity,
    val sendMessage: (List<String>) -> Unit,
    val sendErrorMessage: (String) -> Unit,
    private val permissionManager: PPHPermissionManager,
    private val activityEventManager: PPHBleActivityEventManager
) : PPHLoggable {

    /**
     * Holds the pending timeout task, or null when no timeout is armed; both the timeout itself
     * and stopScan set it back to null.
     */
    private var timer: TimerTask? = null
    private var scanner: PPHBluetoothBatchScanner? = null

    // Every new result list is logged and its device names are sent on
    private var trackerList: List<ScanResult>? by Delegates.observable(listOf()) { _, _, newValue ->
        val newDeviceNameList = newValue?.map { it.device.name }

        logInfo("******Batch scan results******")
        if (newValue != null) {
            for (v in newValue) {
                logInfo("Device name: ${v.device.name}, rssi: ${v.rssi}")
            }
        }
        logInfo("******************************")
        sendMessage.invoke(newDeviceNameList ?: listOf())
    }

    init {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // No scan filters are set, so matching on the prefix happens in the batchScan callback
        // instead.
        val filters: List<ScanFilter> = emptyList()
        scanner = PPHBluetoothBatchScanner(bluetoothAdapter, settings, filters)
        logInfo("Batch scanner initialised")
    }

    fun batchScan(prefix: String) {
        // Permissions check
        permissionManager.isPermissionGranted { isGranted, missingPermissions ->
            if (!isGranted) {
                logError("batchScan permission denied: $missingPermissions")

                // Only the first missing permission picks the error: "BLUETOOTH_CONNECT" gives the
                // connect error, and any other name or an empty list gives the location error.
                val firstMissing = if (missingPermissions.isNotEmpty()) missingPermissions[0] else null
                if (firstMissing == "BLUETOOTH_CONNECT") {
                    sendErrorMessage.invoke(PPHTrackerError.BluetoothConnectPermissionNotGranted.message)
                } else {
                    sendErrorMessage.invoke(PPHTrackerError.LocationPermissionNotGranted.message)
                }

                return@isPermissionGranted
            }

            logInfo("got permission")

            // Ble status check
            activityEventManager.isBleEnabled(complete = {
                if (!it) {
                    logError("ble is off")
                    sendErrorMessage.invoke(PPHTrackerError.BleIsOff.message)
                    return@isBleEnabled
                }

                logInfo("ble is on")

                // A new scan starts from an empty list, so its timeout and its first matches act
                // as in the first scan.
                if (trackerList?.isNotEmpty() == true) trackerList = listOf()

                val scanTimer = Timer()
                val timeoutTask = object : TimerTask() {
                    // Cancelling the task also ends its timer's thread.
                    override fun cancel() = super.cancel().also { scanTimer.cancel() }

                    override fun run() {
                        logInfo("Batch scanned for 30 seconds, devices found: ${trackerList?.size ?: 0}")
                        // Acts only while the timer is still set and nothing has matched; for
                        // example, if stopScan ran first or two devices matched, the scan is left
                        // running and no timeout error is sent.
                        timer?.takeIf { trackerList?.size == 0 }?.apply {
                            PPHGpsStatusChecker.showAlertIfGpsIsNotEnabled(activity)

                            // Calls the overridden cancel, which also ends scanTimer's thread.
                            cancel()
                            timer = null
                            scanner?.stopScanning()

                            sendErrorMessage.invoke(PPHTrackerError.BatchScanningTimeout.message)
                            logError("Batch scan timed out without finding any devices with prefix: $prefix")
                        }
                    }
                }
                scanTimer.schedule(timeoutTask, 30000)
                timer = timeoutTask

                logInfo("Batch scan starting")

                scanner?.batchScan { result, error ->
                    if (error != null) {
                        sendErrorMessage.invoke(error.message)
                        return@batchScan
                    }

                    // Results with no device or no name are dropped before the prefix check.
                    val filtered = result.filter {
                        it.device != null && it.device.name != null && it.device.name.startsWith(prefix)
                    }

                    val count = filtered.size
                    // The list is replaced only when the number of matches changes, so a later
                    // callback with the same count but other devices or RSSI values sends nothing;
                    // for example, counts 2, 2, 3 produce two messages. Matches are ordered
                    // strongest signal first.
                    if (trackerList == null || count != trackerList!!.size) {
                        trackerList = filtered.sortedByDescending { it.rssi }
                    }
                }
            })
        }
    }

    /**
     * The timeout is cancelled before the scanner stops, so it cannot fire and report a timeout
     * after the stop; if no scan was armed, timer is null and only stopScanning runs.
     */
    fun stopScan() {
        logInfo("Batch scan stopping")

        timer?.apply {
            cancel()
        }
        timer = null
        logInfo("Batch timeout stopped")

        scanner?.apply {
            stopScanning()
        }
    }
}
