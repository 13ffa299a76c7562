/*
 * Implements the tracker facade for one wearable model over Bluetooth LE. Each device operation
 * becomes one or more command objects run through a shared GATT transceiver, and the transceiver's
 * callbacks are mapped to the caller's completion lambdas as an error or a result. Time-sensitive
 * paths first fetch a server timestamp from config.serverTimeUrl and use it as the reference for
 * day ranges and for clock correction. Activity sync chains two batches of per-day commands, day
 * totals and then heart rate, before combining them into steps and MVPA pairs. setupDevice
 * connects the transceiver for the command methods, tearDown disconnects it, and permission and
 * activity results are forwarded to the injected managers.
 */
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
import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.longInfo
import com.jallelin.pph.tracker.models.DayTotalActivityData
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.GetTrackerDataResponse
import com.jallelin.pph.tracker.models.PPHBatteryStatus
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsAndHeartRateData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerParameters
import com.jallelin.pph.tracker.models.PPHTrackerSetupParams
import com.jallelin.pph.tracker.models.PPHTrackerZonedTime
import com.jallelin.pph.tracker.models.SleepSession
import com.jallelin.pph.tracker.ota.AxtroFit3OTA
import com.jallelin.pph.tracker.trackercommon.MvpaCalculationVersion
import com.jallelin.pph.tracker.trackercommon.PPHDeltaLogicUtil
import com.jallelin.pph.tracker.trackercommon.fillGapsWithEmpty
import com.jallelin.pph.tracker.trackercommon.parseStepsAndMvpaData
import com.jallelin.pph.tracker.trackercommon.commands.PPHGetFirmwareVersionCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHGetMacAddressCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetLastSyncedFlagCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHShowMessageCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHShowMessageCommandParams
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetBatteryLevelCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetDayTotalActivityCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetDayTotalActivityCommandParams
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetHeartRateCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetHeartRateCommandParams
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetTimeCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetTimezoneCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetTrackerParametersCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTimeCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTimeCommandParams
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTimezoneCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTimezoneCommandParams
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTrackerParametersCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTrackerParametersCommandParams
import com.jallelin.pph.tracker.utils.differentDayWithGapMoreThan5Mins
import com.jallelin.pph.tracker.utils.getDaysToSync
import com.jallelin.pph.tracker.utils.isSameDayWith
import com.jallelin.pph.tracker.utils.toDate
import java.util.Date
import java.util.Locale
import kotlin.Pair

/**
 * Keeps the injected context, activity and managers for the tracker's whole life; the same
 * activity is used for device discovery in setupDevice and for the firmware update helper.
 */
class PPHAxtroFit3Tracker(
    private val context: Context,
    private val activity: Activity,
    internal val config: PPHTrackerConfiguration,
    private val permissionManager: PPHPermissionManager,
    private val activityEventManager: PPHBleActivityEventManager,
) : IPPHTrackerFacade {

    /**
     * Wraps local storage for the paired device; removePersistentDeviceInfo clears it through
     * deleteDevice.
     */
    val persistenceService = PPHTrackerPersistenceService(context)
    /**
     * Both characteristic UUIDs are lower-cased with Locale.ROOT so the result doesn't depend on
     * the device language, and they are handed to the transceiver together with config.uuid.
     */
    val writeCharacteristicId =
        "0000FFF6-0000-1000-8000-00805F9B34FB".lowercase(Locale.ROOT)
    val notifyCharacteristicId =
        "0000FFF7-0000-1000-8000-00805F9B34FB".lowercase(Locale.ROOT)
    /**
     * A single transceiver is shared by every command method; it is built at construction, so
     * config.uuid must already be non-null then, and setupDevice connects this same instance.
     */
    var gatt =
        PPHBleGattTransceiver(
            context,
            listOf(config.uuid!!),
            writeCharacteristicId,
            notifyCharacteristicId
        )
    /**
     * Offset sent by every setTime call; it starts at 0.0 and, being private, can only be changed
     * inside this class.
     */
    private var timezoneOffsetHoursToSG: Double = 0.0

    override fun setupDevice(
        setupParams: PPHTrackerSetupParams,
        complete: (error: PPHTrackerError?) -> Unit,
    ) {
        getLogger()?.info("", "Setup-device with params: $setupParams")
        // Discovery, permission checks and connection are delegated to the utility, and reporting
        // completion is left to SetupDeviceConnectedHandler, which gets this tracker, the callback
        // and the params.
        PPHBleTrackerUtil().findTheBleTrackerDeviceAndConnect(
            config, context, activity, permissionManager, activityEventManager, gatt,
            SetupDeviceConnectedHandler(this, complete, setupParams)
        )
    }

    override fun tearDown() {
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
        // On failure an empty string is passed rather than null, while success with no data gives
        // UNKNOWN, so callers must check the error argument to tell them apart.
        gatt.executeCommand(cmd) { res, err ->
            if (err != null) {
                getLogger()?.error("", "Error during get-mac-address: $err")
                complete(err, "")
            } else {
                getLogger()?.info("", "Get-mac-address (tracker-identifier) result: $res")
                complete(null, res?.data ?: "UNKNOWN")
            }
        }
    }


    override fun getTime(complete: (error: PPHTrackerError?, data: PPHTrackerZonedTime?) -> Unit) {
        val getTimeCommand = PPHAxtroFit3GetTimeCommand()
        val getTimezoneCommand = PPHAxtroFit3GetTimezoneCommand()
        // Both reads go in one batch; each result is a triple of the command's instance key, its
        // response and its error, and responses are matched by key below, so their order in the
        // list doesn't matter for the values.
        gatt.executeCommands(listOf(getTimeCommand, getTimezoneCommand), true) { res ->
            logger?.info("", "Get-time (with timezone-offset-hours-to-SG) result: $res")

            val errs = res.mapNotNull { it.third }
            // If any command failed, the error of the later failing entry in the result list is
            // the one reported.
            if (errs.isNotEmpty()) {
                return@executeCommands complete(errs.last(), null)
            }

            val timeResponse = res.firstOrNull { it.first == getTimeCommand.instanceKey.toString() }?.second
            val timezoneResponse = res.firstOrNull { it.first == getTimezoneCommand.instanceKey.toString() }?.second
            // A missing response with no error still counts as a failed read.
            if (timeResponse == null || timezoneResponse == null) {
                return@executeCommands complete(PPHTrackerError.GetTimeFailed, null)
            }
            // The casts expect the time command to yield a String and the timezone command a
            // Double; any other type throws ClassCastException inside the callback.
            val time = (timeResponse as GetDataResponse<*>).data as String
            val timezoneOffset = (timezoneResponse as GetDataResponse<*>).data as Double
            complete(null, PPHTrackerZonedTime(time, timezoneOffset))
        }
    }

    override fun setTime(timestamp: Int, complete: (error: PPHTrackerError?) -> Unit) {

        val setTimeCmd =
            PPHAxtroFit3SetTimeCommand(PPHAxtroFit3SetTimeCommandParams(timestamp))
        val setTZCmd = PPHAxtroFit3SetTimezoneCommand(
            PPHAxtroFit3SetTimezoneCommandParams(
                timezoneOffsetHoursToSG
            )
        )
        // Time and timezone are written in one batch, and SetTimeResultHandler turns the batch
        // result into the single callback.
        gatt.executeCommands(
            listOf(setTimeCmd, setTZCmd), callback = SetTimeResultHandler(complete)
        )
    }

    override fun getStepsAndMvpaData(
        days: Int,
        complete: (error: PPHTrackerError?, data: List<Pair<PPHStepsData, PPHDailyActivityData>>) -> Unit
    ) {
        // The server timestamp, not the phone clock, anchors the sync window; without it nothing
        // is read from the tracker.
        getServerTime { serverTime ->
            if (serverTime == null) {
                complete(
                    PPHTrackerError.ServerTimeNotAvailable,
                    emptyList()
                )
                return@getServerTime
            }
            // The timestamp is treated as seconds and multiplied by 1000 into the milliseconds
            // Date expects, e.g. 100 becomes 100000.
            val serverDate = Date(serverTime.toLong().times(1000))
            // The day count combines the requested days with config.lastSyncedAt; commands are
            // indexed from 0, so a count of 3 yields indices 0, 1 and 2.
            val daysToSync = getDaysToSync(days, serverDate, config.lastSyncedAt)

            val getDayTotalActivityCommands = (0 until daysToSync).map {
                PPHAxtroFit3GetDayTotalActivityCommand(PPHAxtroFit3GetDayTotalActivityCommandParams(it))
            }
            gatt.executeCommands(getDayTotalActivityCommands, true) { dayTotalActivityResults ->
                val dayTotalActivityErrors = dayTotalActivityResults.mapNotNull { it.third }
                // Only a timeout aborts the sync; any other per-day error just leaves that day
                // without an item and the sync carries on.
                if (dayTotalActivityErrors.contains(PPHTrackerError.TimeOut)) {
                    logger?.error("", "Error during get-day-total-activity(s): $dayTotalActivityErrors")
                    return@executeCommands complete(PPHTrackerError.TimeOut, emptyList())
                }
                // Responses whose data is not a DayTotalActivityData are skipped, so a
                // failed day simply has no item here.
                val dayTotalActivityItems = dayTotalActivityResults.mapNotNull { it.second }
                    .asSequence()
                    .filterIsInstance<GetDataResponse<*>>()
                    .map { it.data }
                    .filterIsInstance<DayTotalActivityData>()
                    .toList()

                // Heart-rate reads start only after all day-total results are in, one per day
                // index, each also given serverDate.
                val getHeartRateCommands = (0 until daysToSync).map {
                    PPHAxtroFit3GetHeartRateCommand(PPHAxtroFit3GetHeartRateCommandParams(it, serverDate))
                }
                gatt.executeCommands(getHeartRateCommands, true) { heartRateResults ->
                    val heartRateErrors = heartRateResults.mapNotNull { it.third }
                    if (heartRateErrors.contains(PPHTrackerError.TimeOut)) {
                        logger?.error("", "Error during get-heart-rate(s): $heartRateErrors")
                        return@executeCommands complete(PPHTrackerError.TimeOut, emptyList())
                    }
                    // Each heart-rate response carries a list; the lists from all days are
                    // flattened into one and entries that are not samples are dropped.
                    val stepsAndHeartRateItems = heartRateResults.mapNotNull { it.second }
                        .asSequence()
                        .filterIsInstance<GetDataResponse<*>>()
                        .map { it.data }
                        .filterIsInstance<List<*>>()
                        .flatten()
                        .filterIsInstance<PPHStepsAndHeartRateData>()
                        .toList()
                    logger?.longInfo("", "Raw day-total-activity-items: $dayTotalActivityItems")
                    logger?.longInfo("", "Raw steps-and-heart-rate-items: $stepsAndHeartRateItems")

                    // Order matters: parsing with the user's age and V3 comes first, gap filling
                    // then pads the parsed days to daysToSync around serverDate, and the delta
                    // logic runs last on the padded list with config.
                    val stepsAndMvpaData = parseStepsAndMvpaData(
                        dayTotalActivityItems,
                        stepsAndHeartRateItems,
                        config.age,
                        MvpaCalculationVersion.V3
                    ).let {
                        // fill the gap days (if any) with empty steps/mvpa values
                        fillGapsWithEmpty(it, serverDate, daysToSync)
                    }.let {
                        // apply delta logic if needed
                        PPHDeltaLogicUtil().applyDeltaLogicIfNeededV2(
                            it,
                            config,
                            serverDate,
                            daysToSync,
                            MvpaCalculationVersion.V3
                        )
                    }

                    logger?.longInfo("", "Get-steps-and-mvpa-data result (${stepsAndMvpaData.size}): $stepsAndMvpaData")
                    // The error passed here is always null, even when some days failed without a
                    // timeout.
                    complete(null, stepsAndMvpaData)
                }
            }
        }
    }

    override fun getSleepData(
        days: Int,
        complete: (error: PPHTrackerError?, data: GetTrackerDataResponse<List<SleepSession>>?) -> Unit
    ) {

        // The server timestamp goes straight to SleepDataDaysHandler, which also receives this
        // tracker, the callback and the days count.
        PPHTimeService(config.serverTimeUrl!!).getTimeStamp(
            SleepDataDaysHandler(
                this, complete, days
            )
        )
    }

    override fun setLastSyncedFlag(complete: (error: PPHTrackerError?, success: Boolean?) -> Unit) {

        val setLastSyncedFlagCmd = PPHSetLastSyncedFlagCommand()
        // Translating the command result into the error and success values is left to
        // SetLastSyncedFlagResultHandler.
        gatt.executeCommand(setLastSyncedFlagCmd, SetLastSyncedFlagResultHandler(complete))
    }

    override fun getTrackerParams(
        complete: (error: PPHTrackerError?, data: PPHTrackerParameters?) -> Unit
    ) {
        // A response with null data and no error gives null params together with a null error.
        getTrackerParametersCommand { res, err ->
            logger?.info("", "Get-tracker-parameters result: ${res?.data}")
            if (err != null) {
                return@getTrackerParametersCommand complete(err, null)
            }
            complete(null, res?.data)
        }
    }

    override fun setTrackerParams(
        autoSleepTracking: Boolean,
        complete: (error: PPHTrackerError?, success: Boolean?) -> Unit
    ) {

        // Only the auto-sleep flag is passed to the command; its outcome is mapped by
        // SetTrackerParamsResultHandler.
        val cmd = PPHAxtroFit3SetTrackerParametersCommand(
            PPHAxtroFit3SetTrackerParametersCommandParams(autoSleepTracking)
        )
        gatt.executeCommand(cmd, SetTrackerParamsResultHandler(complete))
    }

    override fun getFirmwareVersion(complete: (error: PPHTrackerError?, version: String?) -> Unit) {

        val cmd = PPHGetFirmwareVersionCommand()
        // Same pattern as the MAC read: an empty string on error, UNKNOWN when the response has no
        // data.
        gatt.executeCommand(cmd) { res, err ->
            if (err != null) {
                getLogger()?.error("", "Error during get-firmware-version: $err")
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
        // Unlike the MAC and firmware reads, null is passed both on error and when the response
        // carries no data.
        gatt.executeCommand(cmd) { res, err ->
            if (err != null) {
                getLogger()?.error("", "Error during get-battery-level: $err")
                complete(err, null)
            } else {
                getLogger()?.info("", "Get-battery-level result: $res")
                complete(null, res?.data)
            }
        }
    }

    override fun showMessage(message: String, complete: (error: PPHTrackerError?) -> Unit) {

        // The text is wrapped in command params, and ShowMessageResultHandler maps the outcome to
        // the callback.
        val cmd = PPHShowMessageCommand(PPHShowMessageCommandParams(message))
        gatt.executeCommand(cmd, ShowMessageResultHandler(complete))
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

        // The firmware update doesn't go through gatt; the helper gets the activity and the
        // caller's scanner, and progress and errors come back through the handler wrappers.
        val ota = AxtroFit3OTA(activity)
        ota.start(
            deviceName,
            filePath,
            scanner,
            UpdateFirmwareErrorHandler(complete),
            UpdateFirmwareProgressHandler(progress)
        )
    }

    /**
     * Runs as a chain: server time, then tracker time, then an optional setTime, and each failing
     * step completes once with an error and stops. When the tracker and server dates fall on the
     * same day the time is always written, however small the gap.
     */
    fun safeSetTimeAndTimezone(complete: (PPHTrackerError?) -> Unit) {
        getServerTime { serverTime ->
            if (serverTime == null) {
                return@getServerTime complete(PPHTrackerError.ServerTimeNotAvailable)
            }

            getTime { err, trackerDateTime ->
                if (err != null || trackerDateTime == null) {
                    return@getTime complete(PPHTrackerError.GetTimeFailed)
                }

                // A datetime string that can't be parsed counts as GetTimeFailed, the same as a
                // failed read.
                val trackerDate = trackerDateTime.datetime.toDate()
                if (trackerDate == null) {
                    logger?.error("","Invalid datetime returned from tracker: $trackerDateTime")
                    return@getTime complete(PPHTrackerError.GetTimeFailed)
                }
                val serverDate = Date(serverTime.toLong().times(1000))
                // skip set-time when the days differ but the clocks are within 5 minutes
                if (!trackerDate.isSameDayWith(serverDate)) {
                    // Example per the log text: tracker at 23:58 and server at 00:01 the next day
                    // differ by 3 minutes, so the write is skipped, while a 10-minute gap across
                    // midnight goes on to setTime.
                    val diffMins = differentDayWithGapMoreThan5Mins(trackerDate, serverDate)
                    if (!diffMins) {
                        logger?.warning("","Skip set-time due to different day, and time diff is <5 mins")
                        return@getTime complete(null)
                    }
                }

                // serverTime is passed unchanged, so the tracker receives the same seconds value
                // that built serverDate, along with the stored timezone offset.
                setTime(serverTime) { setTimeErr ->
                    if (setTimeErr != null) {
                        return@setTime complete(setTimeErr)
                    }
                    complete(null)
                }
            }
        }
    }

    /**
     * Each call builds a new PPHTimeService from config.serverTimeUrl; callers treat a null
     * timestamp as ServerTimeNotAvailable.
     */
    private fun getServerTime(complete: (Int?) -> Unit) {
        PPHTimeService(config.serverTimeUrl!!).getTimeStamp(complete)
    }

    /**
     * Keeps the typed callback for the parameters read, so getTrackerParams receives res.data as
     * PPHTrackerParameters without a cast.
     */
    private fun getTrackerParametersCommand(
        complete: (GetDataResponse<PPHTrackerParameters>?, PPHTrackerError?) -> Unit
    ) {
        gatt.executeCommand(PPHAxtroFit3GetTrackerParametersCommand(), complete)
    }
}
