/*
 * Runs a firmware update through the Realtek DFU SDK. start scans for a peripheral with the given
 * name, and a match hands its address and file path to startOta, which initializes the adapter
 * with mDfuHelperCallback. The SDK then drives that callback, which connects, starts the transfer,
 * relays throttled progress and ends with destroy and the stored complete handler. A 15-second
 * timer races the scan, and only the side that claims setupTimer first finishes that phase.
 */
package com.jallelin.pph.tracker.ota

import android.app.Activity
import com.jallelin.pph.logger.PPHXLogger
import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothScanner
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.realsil.sdk.core.RtkConfigure
import com.realsil.sdk.core.RtkCore
import com.realsil.sdk.dfu.RtkDfu
import com.realsil.sdk.dfu.model.DfuConfig
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.model.Throughput
import com.realsil.sdk.dfu.utils.DfuAdapter
import com.realsil.sdk.dfu.utils.GattDfuAdapter
import java.util.Timer
import java.util.TimerTask

/**
 * Wrapper class around realtek OTA SDK
 */
class AxtroFit3OTA(
    val context: Activity,
    val dfuAdapter: GattDfuAdapter = GattDfuAdapter.getInstance(context),
    val dfuConfig: DfuConfig = DfuConfig(),
    sdkInit: Boolean = true
) : PPHLoggable {

    /**
     * Pending scan timeout. It is non-null only while the scan phase is open, and whichever path
     * claims it clears it.
     */
    private var setupTimer: TimerTask? = null
    private var complete: (PPHTrackerError?) -> Unit = {}
    private var otaProgress: (Int) -> Unit = {}
    /**
     * Last value passed to otaProgress, used so that progress is only reported in steps of at
     * least 10.
     */
    private var currentProgress = 0

    init {
        val configure = RtkConfigure.Builder()
            .debugEnabled(PPHXLogger.isDebug)
            .printLog(PPHXLogger.isDebug)
            .logTag("OTA")
            .build()

        // Passing false skips both SDK initialize calls; SDK logging follows the logger's debug
        // flag either way.
        if (sdkInit) {
            RtkCore.initialize(context, configure)
            RtkDfu.initialize(context, true)
        }
    }

    /**
     * The handlers stored here are what the SDK callbacks report through long after start returns,
     * so a second call replaces those of the first.
     */
    fun start(
        deviceName: String,
        filePath: String,
        scanner: PPHBluetoothScanner,
        complete: (e: PPHTrackerError?) -> Unit,
        otaProgress: (progress: Int) -> Unit
    ) {
        this.complete = complete
        this.otaProgress = otaProgress

        val timeOutTimer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                timeOutTimer.cancel()
                setupTimer?.let {
                    it.cancel()
                    setupTimer = null
                    logInfo("setup timed out")
                    scanner.stopScanning()
                    complete(PPHTrackerError.ScanningTimeout)
                }
            }
        }
        // After 15000 ms with neither a matching device nor a scan error, the scan is stopped and
        // ScanningTimeout is reported.
        timeOutTimer.schedule(task, 15000)
        setupTimer = task

        scanner.scanPeripheral { e, device ->
            e?.let { error ->
                // cancel() fails once the timeout has started, which then alone acts.
                if (setupTimer?.cancel() != true) return@scanPeripheral
                timeOutTimer.cancel()
                setupTimer = null
                scanner.stopScanning()
                complete(error)
                return@scanPeripheral
            }

            device?.let {
                // Only a device with an address and an exact name match starts the update; any
                // other device is ignored and the scan goes on.
                if (device.address != null && deviceName == it.name) {
                    if (setupTimer?.cancel() != true) return@scanPeripheral
                    timeOutTimer.cancel()
                    setupTimer = null
                    scanner.stopScanning()
                    startOta(device.address, filePath)
                }
            }
        }
    }


    private fun startOta(address: String, filePath: String) {
        dfuConfig.apply {
            // This address is read back in onStateChanged for connectDevice.
            this.address = address
            fileLocation = 0
            this.filePath = filePath
        }

        // 256: adapter state in which the helper callback can be initialized
        if (dfuAdapter.state == 256) {
            // A false return ends the update at once; otherwise the SDK carries on through
            // mDfuHelperCallback.
            if (!dfuAdapter.initialize(mDfuHelperCallback)) {
                complete(PPHTrackerError.OTAFirmwareUpdateFailed)
            }
        } else {
            logInfo("DfuAdapter state is ${dfuAdapter.state}")
            complete(PPHTrackerError.OTAFirmwareUpdateFailed)
        }
    }


    // State, error and progress codes below are the Realtek SDK's numeric values
    val mDfuHelperCallback =
        object : DfuAdapter.DfuHelperCallback() {

            override fun onStateChanged(state: Int) {
                logInfo("onStateChanged $state")

                // Each state moves one step: 258 asks for a connection to the configured address,
                // and 1024 fills in the work mode and protocol, then starts the transfer.
                if (state == 258) {
                    if (!dfuAdapter.connectDevice(dfuConfig.address)) {
                        logError("Failed connecting to device")
                    }
                } else if (state == 1024) {
                    logInfo("onStatePrepared $state")

                    val pri = dfuAdapter.getPriorityWorkMode(16)
                    dfuConfig.otaWorkMode = pri.workmode
                    dfuConfig.channelType = 0

                    dfuConfig.protocolType =
                        if (dfuAdapter.otaDeviceInfo != null) dfuAdapter.otaDeviceInfo.protocolType else 0

                    dfuAdapter.startOtaProcess(dfuConfig)
                } else if (state == 2049 || state == 2050) {
                    logError("Failed connecting to device $state")

                    // give up after a short delay
                    if (state == 2049) {
                        // For 2049 the update is abandoned 5000 ms later with destroy and
                        // OTAFirmwareUpdateFailed; 2050 is only logged.
                        val reconnectTimer = Timer()
                        reconnectTimer.schedule(object : TimerTask() {
                            override fun run() {
                                reconnectTimer.cancel()
                                if (state == 2049) {
                                    destroy()
                                    complete(PPHTrackerError.OTAFirmwareUpdateFailed)
                                }
                            }
                        }, 5000)
                    }
                }
            }

            override fun onError(type: Int, code: Int) {
                logError("OTA Error. Type: $type Code: $code")
                // Every SDK error releases the adapter first. Code 2048 is then reported as a
                // disconnection, and any other code as a general failure.
                destroy()
                if (code != 2048) {
                    complete(PPHTrackerError.OTAFirmwareUpdateFailed)
                } else {
                    complete(PPHTrackerError.OTAFirmwareUpdateFailedDueToDisconnection)
                }
            }

            override fun onProcessStateChanged(state: Int, throughput: Throughput?) {
                logInfo("onProcessStateChanged $state, $throughput")

                when (state) {
                    514 -> {
                        logInfo("PROGRESS_STARTED OTA has started")
                    }

                    521 -> {
                        logInfo("PROGRESS_START_DFU_PROCESS OTA is in progress")
                    }

                    // Process state 258 is the only success path, and the adapter is released
                    // before complete(null).
                    258 -> {
                        logInfo("onStatePrepared PROGRESS_IMAGE_ACTIVE_SUCCESS OTA finished successfully!")
                        destroy()
                        complete(null)
                    }
                }
            }


            override fun onProgressChanged(dfuProgressInfo: DfuProgressInfo?) {
                // Throttles reports to jumps of at least 10. Starting from 0, a progress of 7 is
                // skipped, 12 is reported and stored, 21 is skipped and 22 is reported.
                if (dfuProgressInfo != null && dfuProgressInfo.progress - currentProgress >= 10) {
                    logInfo("progress: ${dfuProgressInfo.progress}, currentProgress: $currentProgress")
                    currentProgress = dfuProgressInfo.progress
                    otaProgress(currentProgress)
                }
            }
        }

    /**
     * Each ending inside the callback calls this before complete. It aborts any running process,
     * then closes the adapter.
     */
    fun destroy() {
        logInfo("before destroy ${dfuAdapter.state}")
        dfuAdapter.abort()
        dfuAdapter.close()
    }
}
