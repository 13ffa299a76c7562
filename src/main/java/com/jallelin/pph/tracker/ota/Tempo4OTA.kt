/*
 * Runs a firmware update on a BLE tracker: start scans for a peripheral by exact name, then hands
 * its address and a zip file to the Nordic DFU library, which runs Tempo4DfuService. Progress and
 * errors return as local broadcasts to mDfuUpdateReceiver, which startOta registers before
 * starting the service. The receiver throttles percentages into otaProgress and finishes through
 * complete, with null on success or an error otherwise. The callbacks and currentProgress are
 * shared state that each start call resets.
 */
package com.jallelin.pph.tracker.ota

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothScanner
import com.jallelin.pph.tracker.models.PPHTrackerError

import java.io.File

import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuServiceInitiator

class Tempo4OTA(val context: Activity) : PPHLoggable {
    /**
     * Last percentage passed to otaProgress, used to throttle reports; reset to 0 on each start.
     */
    private var currentProgress: Int = 0
    /**
     * Called once per update attempt, with null on success; start replaces it.
     */
    var complete: (error: PPHTrackerError?) -> Unit = {}
    var otaProgress: (progress: Int) -> Unit = {}

    fun start(deviceName: String, file: File, scanner: PPHBluetoothScanner, complete: (error: PPHTrackerError?) -> Unit, otaProgress: (Int) -> Unit) {
        this.complete = complete
        this.otaProgress = otaProgress
        this.currentProgress = 0

        // NotificationChannel exists only from API 26, so older devices skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerChannel(context)
        }
        // Scans for up to 10000 ms for the peripheral with the given name.
        scanner.scanUniquePeripheral(deviceName, 10000L) { error, device ->
            if (error != null) {
                logError("Error Scanning Peripheral: ${error.message}")
                scanner.stopScanning()
                complete(error)
                return@scanUniquePeripheral
            }
            // A null device with no error still ends the attempt as ConnectingFailed.
            if (device == null) {
                logError("Scanning Peripheral returning null")
                complete(PPHTrackerError.ConnectingFailed)
                return@scanUniquePeripheral
            }
            // Only an exact name match starts the update; other devices are ignored.
            if (deviceName == device.name) {
                scanner.stopScanning()
                logInfo("found dfu tempo4 ${device.address} ${device.name}")
                startOta(deviceName, device.address, file)
            }
        }
    }

    fun startOta(name: String, address: String, file: File) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(DfuBaseService.BROADCAST_PROGRESS)
        intentFilter.addAction(DfuBaseService.BROADCAST_ERROR)
        intentFilter.addAction("onDescriptorWrite")
        // Registered before the service starts so that its first broadcasts are received.
        LocalBroadcastManager.getInstance(context).registerReceiver(mDfuUpdateReceiver, intentFilter)

        val zipUri = Uri.fromFile(file)
        val initiator = DfuServiceInitiator(address)
            .setDeviceName(name)
            .setKeepBond(false)
            .setForceDfu(false)
            .setForeground(true)
            .setPacketsReceiptNotificationsEnabled(true)
            .setPacketsReceiptNotificationsValue(12)
            .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(false)
            .setDisableNotification(true)
            .setPrepareDataObjectDelay(300)
        // The zip holds the firmware package and is passed both as a Uri and as a file path.
        initiator.setZip(zipUri, file.absolutePath)
        logInfo("Tempo4 OTA is starting")
        initiator.start(context, Tempo4DfuService::class.java)
    }

    fun registerChannel(context: Context) {
        // Created with IMPORTANCE_NONE and secret lock-screen visibility, so the foreground DFU
        // service's notification stays hidden.
        val channel = NotificationChannel("dfu", "Ota Service", NotificationManager.IMPORTANCE_NONE)
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Reacts to the service's progress and error broadcasts, unregistering itself before any final
     * complete call.
     */
    val mDfuUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (DfuBaseService.BROADCAST_PROGRESS == action) {
                // Negative values are DFU state codes, non-negative ones are percentages
                val progress =
                    intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0)
                // Completed ends with success and aborted with failure; starting and disconnecting are
                // only logged.
                if (progress == DfuBaseService.PROGRESS_COMPLETED) {
                    // Unregistering before complete stops later broadcasts from reporting the
                    // result again.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
                    complete(null)
                } else if (progress == DfuBaseService.PROGRESS_STARTING) {
                    logInfo("OTA Progress start")
                } else if (progress == DfuBaseService.PROGRESS_ABORTED) {
                    logInfo("OTA Progress aborted")
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
                    complete(PPHTrackerError.OTAFirmwareUpdateFailed)
                } else if (progress == DfuBaseService.PROGRESS_DISCONNECTING) {
                    logInfo("OTA Progress disconnecting")
                } else if (progress - currentProgress >= 5) {
                    logInfo("OTA Progress: $progress")
                    currentProgress = progress
                    otaProgress(progress)
                }
            } else if (DfuBaseService.BROADCAST_ERROR == action) {
                // The error code is only logged, and every error maps to OTAFirmwareUpdateFailed.
                val errorCode =
                    intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0)
                logError("OTA Error: $errorCode")
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
                complete(PPHTrackerError.OTAFirmwareUpdateFailed)
            }
        }
    }
}
