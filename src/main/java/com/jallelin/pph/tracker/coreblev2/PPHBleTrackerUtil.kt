/*
 * Finds a Bluetooth LE tracker peripheral and connects to it, reporting the outcome through one
 * completion callback. The entry method first checks permissions and whether Bluetooth is on. It
 * then looks up a stored device by the configured name and tries to get it from the scanner
 * without scanning; otherwise it scans, with an optional service-UUID filter, until a timeout. A
 * device found by scanning is saved to persistence, then connected and subscribed through the GATT
 * transceiver. Steps are chained through nested callbacks, so each one starts only after the
 * previous one reports no error.
 */
package com.jallelin.pph.tracker.coreblev2

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.jallelin.pph.tracker.PPHGpsStatusChecker
import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.PPHTrackerDevice
import com.jallelin.pph.tracker.PPHTrackerPersistenceService
import com.jallelin.pph.tracker.coreble.PPHBleActivityEventManager
import com.jallelin.pph.tracker.coreble.PPHBluetoothScanner
import com.jallelin.pph.tracker.coreble.PPHPermissionManager
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Holds no fields; each call builds its own persistence service, scanner and timers, so separate
 * calls share only what PPHTrackerPersistenceService stores.
 */
class PPHBleTrackerUtil : PPHLoggable {

    /**
     * Runs preconditions, device lookup and connection in that order and calls complete with null
     * on success or with the first error hit.
     */
    fun findTheBleTrackerDeviceAndConnect(
        configuration: PPHTrackerConfiguration,
        context: Context,
        activity: Activity,
        permissionManager: PPHPermissionManager,
        activityEventManager: PPHBleActivityEventManager,
        gatt: PPHBleGattTransceiver,
        complete: (PPHTrackerError?) -> Unit
    ) {
        // The same persistence service is used for the cached lookup, for saving a scanned device
        // and for deleting it after a failed connect.
        val trackerPersistenceService = PPHTrackerPersistenceService(context)
        checkPreconditions(
            permissionManager,
            activityEventManager
        ) { preconditionError ->
            if (preconditionError != null) {
                complete(preconditionError)
                return@checkPreconditions
            }
            findOrScanTargetBluetoothDeviceObject(
                context,
                activity,
                configuration,
                trackerPersistenceService
            ) { bluetoothDevice, error ->
                if (error != null || bluetoothDevice == null || bluetoothDevice.name == null) {
                    // A lookup that reports no error but gives a null or nameless device is mapped
                    // to TrackerNotFound.
                    complete(error ?: PPHTrackerError.TrackerNotFound)
                    return@findOrScanTargetBluetoothDeviceObject
                }
                connectAndSubscribe(gatt, bluetoothDevice) { connectError ->
                    if (connectError != null) {
                        // Only ConnectingFailed clears the stored device, so the next call scans
                        // again; any other connect error leaves it stored and the cached address
                        // is tried again.
                        if (connectError == PPHTrackerError.ConnectingFailed) {
                            logError("Connecting to (${bluetoothDevice.name}/${bluetoothDevice.address}) failed, removing peripheral from SharedPreferences")
                            trackerPersistenceService.deleteDevice()
                        }
                        complete(connectError)
                    } else {
                        complete(null)
                    }
                }
            }
        }
    }

    private fun checkPreconditions(
        permissionManager: PPHPermissionManager,
        activityEventManager: PPHBleActivityEventManager,
        complete: (PPHTrackerError?) -> Unit
    ) {
        permissionManager.isPermissionGranted { granted, deniedPermissions ->
            if (!granted) {
                logInfo("checkPreconditions permission denied: $deniedPermissions")
                // Only the first denied permission is checked: "BLUETOOTH_CONNECT" maps to its own
                // error, and any other first entry, or an empty list, becomes
                // LocationPermissionNotGranted.
                if (deniedPermissions.isNotEmpty() && deniedPermissions[0] == "BLUETOOTH_CONNECT") {
                    complete(PPHTrackerError.BluetoothConnectPermissionNotGranted)
                } else {
                    complete(PPHTrackerError.LocationPermissionNotGranted)
                }
                return@isPermissionGranted
            }
            logInfo("got permission")
            // The Bluetooth-on check runs only after permissions are granted, so a denied
            // permission is reported even when Bluetooth is also off.
            activityEventManager.isBleEnabled { enabled ->
                if (!enabled) {
                    logInfo("disabled ble")
                    complete(PPHTrackerError.BleIsOff)
                    return@isBleEnabled
                }

                logInfo("ble is on")
                complete(null)
            }
        }
    }

    // Find from cache or scan a target peripheral
    internal fun findOrScanTargetBluetoothDeviceObject(
        context: Context,
        activity: Activity,
        trackerConfiguration: PPHTrackerConfiguration,
        trackerPersistenceService: PPHTrackerPersistenceService,
        callback: (BluetoothDevice?, PPHTrackerError?) -> Unit
    ) {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        // Setup scanner
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // The uuid value must be non-null. A blank value leaves the filter list empty, so every
        // advertiser is reported; otherwise there is one filter on that service UUID. This runs
        // outside the try block, so a string that UUID.fromString rejects throws out of this
        // method.
        val filters = if (trackerConfiguration.uuid!!.isBlank()) {
            emptyList()
        } else {
            arrayOf(trackerConfiguration.uuid!!)
                .map { UUID.fromString(it) }
                .map {
                    ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid(it))
                        .build()
                }
        }

        val bleAdapter = bluetoothManager.adapter
        val scanner = PPHBluetoothScanner(
            bleAdapter,
            settings,
            filters
        )
        // Stays null on the cached path, so exit there has no timeout to cancel.
        var findOrScanDeviceTimerTask: TimerTask? = null

        // Exit helper: cancels the timeout task and reports the result
        val exit = fun(timerTask: TimerTask?, device: BluetoothDevice?, error: PPHTrackerError?) {
            timerTask?.cancel()
            callback(device, error)
        }
        // First, check if we have stored peripheral and found in cache
        val deviceName = trackerConfiguration.deviceName!!
        val device = trackerPersistenceService.queryDeviceByName(deviceName)
        // A cached hit needs the retrieved device's name to equal the configured name and its
        // address to equal the stored identifier; any mismatch falls through to scanning.
        if (device?.identifier != null) {
            val bluetoothDevice = scanner.retrievePeripheral(device.identifier)
            if (bluetoothDevice?.name != null && bluetoothDevice.address != null && bluetoothDevice.name == deviceName && bluetoothDevice.address == device.identifier) {
                logInfo("Found peripheral: ($deviceName/${device.identifier}) from SharedPreferences/Cache without scanning")
                exit(findOrScanDeviceTimerTask, bluetoothDevice, null)
                return
            }
        }

        logInfo("Cannot find peripheral from SharedPreferences/Cache, start scanning for peripheral $deviceName")

        // setupTimeout is passed unchanged to Timer.schedule, which reads it as a delay in
        // milliseconds.
        val timer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                logError("Find/scan device timeout after ${trackerConfiguration.setupTimeout} seconds")

                PPHGpsStatusChecker.showAlertIfGpsIsNotEnabled(activity)

                scanner.stopScanning()
                // The task passes itself to exit, so the timeout path cancels its own task before
                // reporting ScanningTimeout.
                exit(this, null, PPHTrackerError.ScanningTimeout)
            }
        }
        timer.schedule(timerTask, trackerConfiguration.setupTimeout)
        // Assigned after scheduling so the scan callbacks below can cancel the timeout when they
        // finish first.
        findOrScanDeviceTimerTask = timerTask
        try {
            scanner.scanPeripheral { error, bluetoothDevice ->
                try {
                    if (error != null) {
                        exit(findOrScanDeviceTimerTask, null, error)
                    } else {
                        if (bluetoothDevice != null && bluetoothDevice.name != null) {
                            // Scan results are matched on name only; named devices with another
                            // name are ignored and scanning goes on until a match or the timeout.
                            if (bluetoothDevice.name != null && bluetoothDevice.address != null && bluetoothDevice.name == deviceName) {
                                scanner.stopScanning()

                                // Store the findeable tracker
                                logInfo("Saving peripheral (${bluetoothDevice.name}/${bluetoothDevice.address}) to persistent storage")
                                // Saving before exit means the next call can take the cached path,
                                // where the saved address is checked against the retrieved device.
                                trackerPersistenceService.saveDevice(
                                    PPHTrackerDevice(
                                        bluetoothDevice.name,
                                        bluetoothDevice.address
                                    )
                                )
                                logInfo("Found peripheral: ($deviceName/${bluetoothDevice.address}) by scanning")
                                exit(findOrScanDeviceTimerTask, bluetoothDevice, null)
                            }
                        } else {
                            // A device without a name is skipped; the timeout still ends the scan.
                            logWarning("Received bluetoothDevice object is NULL")
                        }
                    }
                } catch (e: Exception) {
                    logWarning("Something went wrong for bluthtooth device, error: $e")
                    // An exception thrown while handling a result cancels the timeout task, so
                    // ScanningTimeout is no longer reported for this scan.
                    findOrScanDeviceTimerTask?.cancel()
                }
            }
        } catch (e: Exception) {
            logError("Failed to scan bluetooth device, error: $e")
            // An exception while starting the scan is reported as Unknown, after the already
            // scheduled timeout is cancelled.
            exit(findOrScanDeviceTimerTask, null, PPHTrackerError.Unknown)
        }

    }

    internal fun connectAndSubscribe(
        gatt: PPHBleGattTransceiver,
        device: BluetoothDevice,
        complete: (PPHTrackerError?) -> Unit
    ) {

        // A connect error is passed straight to complete and no subscription is attempted.
        gatt.connectPeripheral(device) { connectError ->
            if (connectError != null) {
                complete(connectError)
                return@connectPeripheral
            }
            // Subscribe with a no-op data handler, then report success after a short delay
            gatt.subscribe(gatt.notifyCharacteristicId) { _ -> }

            // Success does not wait on any subscribe result; complete is called on this Timer's
            // thread 900 ms after subscribe is issued.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    complete(null)
                }
            }, 900)
        }

    }
}
