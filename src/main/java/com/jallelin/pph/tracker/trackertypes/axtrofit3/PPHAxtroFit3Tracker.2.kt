package com.jallelin.pph.tracker.trackertypes.axtrofit3

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.jallelin.pph.tracker.IPPHTrackerFacade
import com.jallelin.pph.tracker.PPHTimeService
import com.jallelin.pph.tracker.PPHTrackerPersistenceService
import com.jallelin.pph.tracker.coreble.PPHBleActivityEventManager
import com.jallelin.pph.tracker.coreble.PPHBluetoothScanner
import com.jallelin.pph.tracker.coreble.PPHPermissionManager
import com.jallelin.pph.tracker.coreblev2.PPHBleGattTransceiver
import com.jallelin.pph.tracker.coreblev2.PPHBleTrackerUtil
import com.jallelin.pph.tracker.getLogger
import com.jallelin.pph.tracker.models.GetTrackerDataResponse
import com.jallelin.pph.tracker.models.PPHBatteryStatus
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerParameters
import com.jallelin.pph.tracker.models.PPHTrackerSetupParams
import com.jallelin.pph.tracker.models.PPHTrackerZonedTime
import com.jallelin.pph.tracker.models.SleepSession
import com.jallelin.pph.tracker.ota.AxtroFit3OTA
import com.jallelin.pph.tracker.trackercommon.commands.PPHGetFirmwareVersionCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHGetMacAddressCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetLastSyncedFlagCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHShowMessageCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHShowMessageCommandParams
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetBatteryLevelCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetTimeCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetTimezoneCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetTrackerParametersCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTimeCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTimeCommandParams
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTimezoneCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTimezoneCommandParams
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTrackerParametersCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTrackerParametersCommandParams
import java.util.Locale
import kotlin.Pair

class PPHAxtroFit3Tracker(
    private val context: Context,
    private val activity: Activity,
    internal val config: PPHTrackerConfiguration,
    private val permissionManager: PPHPermissionManager,
    private val activityEventManager: PPHBleActivityEventManager,
) : IPPHTrackerFacade {

    val persistenceService = PPHTrackerPersistenceService(context)
    /**
     * Locale.ROOT keeps the lowercasing independent of the device's default locale.
     */
    val writeCharacteristicId =
        "0000FFF6-0000-1000-8000-00805F9B34FB".lowercase(Locale.ROOT)
    val notifyCharacteristicId =
        "0000FFF7-0000-1000-8000-00805F9B34FB".lowercase(Locale.ROOT)
    /**
     * config.uuid must be set before construction; the !! throws NullPointerException here
     * otherwise, so a bad configuration fails when the tracker is created rather than on first
     * use.
     */
    var gatt =
        PPHBleGattTransceiver(
            context,
            listOf(config.uuid!!),
            writeCharacteristicId,
            notifyCharacteristicId
        )
    /**
     * The timezone that setTime sends comes from this field, which starts at 0.0. As a Double it
     * can hold fractional offsets such as 5.5.
     */
    private var timezoneOffsetHoursToSG: Double = 0.0

    override fun setupDevice(
        setupParams: PPHTrackerSetupParams,
        complete: (error: PPHTrackerError?) -> Unit,
    ) {
        getLogger()?.info("", "Setup-device with params: $setupParams")
        // The setup params travel with the callback, so setup steps run only once the device is
        // found and connected.
        PPHBleTrackerUtil().findTheBleTrackerDeviceAndConnect(
            config, context, activity, permissionManager, activityEventManager, gatt,
            SetupDeviceCallback(this, complete, setupParams)
        )
    }

    override fun tearDown() {
        // This only closes the connection. Persisted device info stays until
        // removePersistentDeviceInfo is called.
        gatt.disconnect()
    }

    override fun removePersistentDeviceInfo() {
        persistenceService.deleteDevice()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        activityEventManager.onActivityResult(activity, requestCode, resultCode, intent)
    }

    override fun getMacAddress(complete: (error: PPHTrackerError?, macAddress: String?) -> Unit) {

        val cmd = PPHGetMacAddressCommand()
        gatt.executeCommand(cmd) { res, err ->
            if (err != null) {
                getLogger()?.error("", "Error during get-mac-address: $err")
                // The error path reports an empty string, while success without data reports
                // "UNKNOWN", so callers can tell the two cases apart.
                complete(err, "")
            } else {
                getLogger()?.info("", "Get-mac-address (tracker-identifier) result: $res")
                complete(null, res?.data ?: "UNKNOWN")
            }
        }
    }


    override fun getTime(complete: (error: PPHTrackerError?, data: PPHTrackerZonedTime?) -> Unit) {
        val getTimeCmd = PPHAxtroFit3GetTimeCommand()
        val getTZCmd = PPHAxtroFit3GetTimezoneCommand()
        // Both reads run as one batch. The callback holds the command objects so it can read each
        // result after the batch ends.
        gatt.executeCommands(
            listOf(getTimeCmd, getTZCmd), callback = GetTimeCallback(complete, getTimeCmd, getTZCmd)
        )
    }

    override fun setTime(timestamp: Int, complete: (error: PPHTrackerError?) -> Unit) {

        // The time and timezone commands go in one list, time first. The order of the list is the
        // order they are given to the transceiver.
        val setTimeCmd =
            PPHAxtroFit3SetTimeCommand(PPHAxtroFit3SetTimeCommandParams(timestamp))
        val setTZCmd = PPHAxtroFit3SetTimezoneCommand(
            PPHAxtroFit3SetTimezoneCommandParams(
                timezoneOffsetHoursToSG
            )
        )
        gatt.executeCommands(
            listOf(setTimeCmd, setTZCmd), callback = SetTimeCallback(complete)
        )
    }

    override fun getStepsAndMvpaData(
        days: Int,
        complete: (error: PPHTrackerError?, data: List<Pair<PPHStepsData, PPHDailyActivityData>>?) -> Unit
    ) {

        // A server timestamp is fetched before any tracker data is read, and the callback drives
        // the rest. A null serverTimeUrl throws here instead of reporting through complete.
        PPHTimeService(config.serverTimeUrl!!).getTimeStamp(
            StepsAndMvpaCallback(
                this, complete, days
            )
        )
    }

    override fun getSleepData(
        days: Int,
        complete: (error: PPHTrackerError?, data: GetTrackerDataResponse<List<SleepSession>>?) -> Unit
    ) {

        // Same flow as getStepsAndMvpaData: the server timestamp comes first, and a null
        // serverTimeUrl throws before complete is called.
        PPHTimeService(config.serverTimeUrl!!).getTimeStamp(
            SleepDataCallback(
                this, complete, days
            )
        )
    }

    override fun setLastSyncedFlag(complete: (error: PPHTrackerError?, success: Boolean?) -> Unit) {

        val setLastSyncedFlagCmd = PPHSetLastSyncedFlagCommand()
        gatt.executeCommand(setLastSyncedFlagCmd, SetLastSyncedFlagCallback(complete))
    }

    override fun getTrackerParams(
        complete: (error: PPHTrackerError?, data: PPHTrackerParameters?) -> Unit
    ) {

        val cmd = PPHAxtroFit3GetTrackerParametersCommand()
        gatt.executeCommand(cmd, TrackerParamsCallback(complete))
    }

    override fun setTrackerParams(
        autoSleepTracking: Boolean,
        complete: (error: PPHTrackerError?, success: Boolean?) -> Unit
    ) {

        val cmd = PPHAxtroFit3SetTrackerParametersCommand(
            PPHAxtroFit3SetTrackerParametersCommandParams(autoSleepTracking)
        )
        gatt.executeCommand(cmd, SetTrackerParamsCallback(complete))
    }

    override fun getFirmwareVersion(complete: (error: PPHTrackerError?, version: String?) -> Unit) {

        val cmd = PPHGetFirmwareVersionCommand()
        gatt.executeCommand(cmd) { res, err ->
            if (err != null) {
                getLogger()?.error("", "Error during get-firmware-version: $err")
                // Same convention as getMacAddress: an empty string on error and "UNKNOWN" when
                // the result carries no data.
                complete(err, "")
            } else {
                getLogger()?.info("", "Get-firmware-version result: $res")
                complete(null, res?.data ?: "UNKNOWN")
            }
        }
    }

    override fun getBatteryLevel(
        complete: (error: PPHTrackerError?, batteryStatus: PPHBatteryStatus?) -> Unit
    ) {

        val cmd = PPHAxtroFit3GetBatteryLevelCommand()
        gatt.executeCommand(cmd) { res, err ->
            if (err != null) {
                getLogger()?.error("", "Error during get-battery-level: $err")
                complete(err, null)
            } else {
                getLogger()?.info("", "Get-battery-level result: $res")
                // Unlike the string getters there is no placeholder here, so a null status can
                // mean either an empty response or, with a non-null error, a failure.
                complete(null, res?.data)
            }
        }
    }

    override fun showMessage(message: String, complete: (error: PPHTrackerError?) -> Unit) {

        val cmd = PPHShowMessageCommand(PPHShowMessageCommandParams(message))
        gatt.executeCommand(cmd, ShowMessageCallback(complete))
    }

    override fun setDfu(complete: (error: PPHTrackerError?) -> Unit) {

        TODO("Not yet implemented")
    }

    override fun updateFirmware(
        deviceName: String,
        filePath: String,
        scanner: PPHBluetoothScanner,
        progress: (Int) -> Unit,
        complete: (error: PPHTrackerError?) -> Unit,
    ) {

        // Each update builds a fresh OTA instance bound to the activity given at construction, not
        // the activity passed to onActivityResult.
        val ota = AxtroFit3OTA(activity)
        ota.start(
            deviceName,
            filePath,
            scanner,
            UpdateFirmwareCompleteCallback(complete),
            UpdateFirmwareProgressCallback(progress)
        )
    }

    private fun safeSetTimeAndTimezone(complete: (error: PPHTrackerError?) -> Unit) {
        // Time comes from the server rather than the phone clock, so a wrong local clock is not
        // written to the tracker.
        PPHTimeService(config.serverTimeUrl!!).getTimeStamp(SafeSetTimeAndTimezoneCallback(this, complete))
    }
}
