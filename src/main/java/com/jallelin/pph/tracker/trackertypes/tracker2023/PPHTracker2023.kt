/*
 * Drives a Bluetooth LE activity tracker through one shared GATT transceiver: it connects and
 * configures the device, sets its clock from server time, and downloads steps, activity,
 * heart-rate and sleep data for a range of days. Each operation builds command objects and runs
 * them through `gatt`. It reads back triples of (instance key, response, error) and matches
 * responses to their commands by the key string. Server time from PPHTimeService anchors both the
 * clock setting and the day offsets that are downloaded. The sleep-processing status is cached in
 * a field until tearDown clears it.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.jallelin.pph.tracker.IPPHTrackerFacade
import com.jallelin.pph.tracker.PPHTimeService
import com.jallelin.pph.tracker.PPHTrackerPersistenceService
import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.longInfo
import com.jallelin.pph.tracker.coreble.PPHBleActivityEventManager
import com.jallelin.pph.tracker.coreble.PPHPermissionManager
import com.jallelin.pph.tracker.coreblev2.PPHBleGattTransceiver
import com.jallelin.pph.tracker.coreblev2.PPHBleTrackerUtil
import com.jallelin.pph.tracker.models.DayTotalActivityData
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.GetTrackerDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsAndHeartRateData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerSetupParams
import com.jallelin.pph.tracker.models.PPHTrackerZonedTime
import com.jallelin.pph.tracker.models.SendCommandResponse
import com.jallelin.pph.tracker.models.SleepRecord
import com.jallelin.pph.tracker.models.SleepSession
import com.jallelin.pph.tracker.trackercommon.MvpaCalculationVersion
import com.jallelin.pph.tracker.trackercommon.PPHDeltaLogicUtil
import com.jallelin.pph.tracker.trackercommon.commands.PPHGetMacAddressCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSendPasswordCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSendPasswordCommandParams
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetHeartRatePercentageCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetHeartRatePercentageCommandParams
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetLastSyncedFlagCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetUserProfileCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetUserProfileCommandParams
import com.jallelin.pph.tracker.trackercommon.fillGapsWithEmpty
import com.jallelin.pph.tracker.trackercommon.parseStepsAndMvpaData
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTracker2023GetDayTotalActivityCommand
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTracker2023GetDayTotalActivityCommandParams
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTracker2023GetHeartRateCommand
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTracker2023GetHeartRateCommandParams
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTracker2023GetSleepDataStatusCommand
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTracker2023GetSleepIntraDayDataCommand
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTracker2023GetSleepIntraDayDataCommandParams
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTracker2023GetTimeCommand
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTracker2023GetTimezoneCommand
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTracker2023SetTimeCommand
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTracker2023SetTimeCommandParams
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTracker2023SetTimezoneCommand
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTracker2023SetTimezoneCommandParams
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.SleepDataStatus
import com.jallelin.pph.tracker.utils.getDaysToSync
import com.jallelin.pph.tracker.utils.getSleepDaysToSync
import java.util.Date

/**
 * Abstract base for a tracker facade; it takes the Android context and activity, the tracker
 * configuration, and the permission and activity-result managers that the connect step and the two
 * forwarding callbacks use.
 */
abstract class PPHTracker2023(
    private val context: Context,
    private val activity: Activity,
    internal val config: PPHTrackerConfiguration,
    private val permissionManager: PPHPermissionManager,
    private val activityEventManager: PPHBleActivityEventManager
) : IPPHTrackerFacade {
    /**
     * Open so that subclasses can log under their own tag; every log call in this class reads it
     * at call time.
     */
    open val TAG: String = "PPHTracker2023"
    /**
     * Tri-state cache of the sleep status: null means not yet queried in this session, true or
     * false is the last status read from the tracker; only isSleepDataProcessingCompleted sets it
     * and tearDown resets it.
     */
    private var isSleepDataProcessingCompleted : Boolean? = null

    private val persistenceService = PPHTrackerPersistenceService(context)

    /**
     * Characteristic UUIDs are handed to the transceiver in lowercase form, alongside the service
     * UUID taken from config.
     */
    private val writeCharacteristicId = "0000FFF6-0000-1000-8000-00805F9B34FB".lowercase()
    private val notifyCharacteristicId = "0000FFF7-0000-1000-8000-00805F9B34FB".lowercase()
    /**
     * Created when the object is constructed, so a null config.uuid throws right away; every
     * command in this class goes through this one instance.
     */
    var gatt = PPHBleGattTransceiver(context,
        listOf(config.uuid!!), writeCharacteristicId, notifyCharacteristicId)

    /**
     * Fixed offset of 8 hours, sent to the tracker as its timezone and subtracted again in
     * getTime, so a tracker that reports 8.0 yields a relative offset of 0.0.
     */
    internal val sgTimezoneOffsetHoursToGMT = 8.0

    /**
     * Connects and subscribes first. It then sends password, user profile and heart-rate
     * percentage in one batch, and finally sets the clock from server time; complete is called
     * exactly once with the first failing stage's error, or null.
     */
    override fun setupDevice(setupParams: PPHTrackerSetupParams, complete: (PPHTrackerError?) -> Unit) {
        logger?.info(TAG, "Setup-device with params: $setupParams")

        PPHBleTrackerUtil().findTheBleTrackerDeviceAndConnect(
            config, context, activity, permissionManager, activityEventManager, gatt
        ) { error: PPHTrackerError? ->
            if (error != null) complete(error)
            else {
                logger?.info(TAG, "Connect and subscribe to ble-device done")

                // config.password is force-unwrapped inside the connect callback, so a null
                // password throws there rather than reporting an error.
                val setPasswordCommand = PPHSendPasswordCommand(PPHSendPasswordCommandParams(config.password!!))
                val setUserProfileCommand = PPHSetUserProfileCommand(
                    PPHSetUserProfileCommandParams(config.gender, config.age, config.height, config.weight))
                val setHeartRatePercentageCommand = PPHSetHeartRatePercentageCommand(
                    PPHSetHeartRatePercentageCommandParams())
                val commands: List<PPHBleCommandV3<*, *>> = listOf(setPasswordCommand, setUserProfileCommand,
                    setHeartRatePercentageCommand)

                // The batch's results are inspected only after all three commands have run; any
                // error stops setup before the clock is set.
                gatt.executeCommands(commands) { cmdResults ->
                    logger?.info(TAG, "Setup-device finished: $cmdResults")
                    val errors = cmdResults.mapNotNull { it.third }
                    if (errors.isNotEmpty()) {
                        logger?.error(TAG, "Error during setup-device: $errors")
                        // Only the last error is passed on; earlier ones appear only in the log
                        // line above.
                        complete(errors.lastOrNull())
                    } else {
                        // Sync the tracker time with the server time
                        PPHTimeService(config.serverTimeUrl!!)
                        .getTimeStamp() { timestamp: Int? ->
                            if (timestamp == null) {
                                logger?.error(TAG, "Server time is not available")
                                complete(PPHTrackerError.ServerTimeNotAvailable)
                            } else {
                                // The outcome of setTime becomes the outcome of the whole setup,
                                // so a failed clock sync fails setup even though the configuration
                                // commands succeeded.
                                setTime(timestamp) { error ->
                                    complete(error)
                                }
                            }
                        }
                    }
                }


            }
        }
    }

    /**
     * Clearing the cache makes the next session query the sleep status from the tracker again
     * instead of reusing this one's answer.
     */
    override fun tearDown() {
        logger?.info(TAG, "Tear down 2023 tracker")

        // Reset state
        isSleepDataProcessingCompleted = null

        // Disconnect from tracker
        gatt.disconnect()
    }

    /**
     * Deletes the stored device record through the persistence service; the live connection is
     * left alone.
     */
    override fun removePersistentDeviceInfo() {
        persistenceService.deleteDevice()
    }

    /**
     * Reads the tracker identifier; on error the callback receives an empty string with the error,
     * and on success a missing payload becomes "UNKNOWN" so the value passed on is never null.
     */
    override fun getMacAddress(complete: (PPHTrackerError?, String?) -> Unit) {
        val getMacAddressCommand = PPHGetMacAddressCommand()
        gatt.executeCommand(getMacAddressCommand) { resp: GetDataResponse<String>?, error: PPHTrackerError? ->
            if (error != null) {
                logger?.error(TAG, "Error during get-mac-address (tracker-identifier) : $error")
                complete(error, "")
            } else {
                logger?.info(TAG, "Get-mac-address (tracker-identifier) result: $resp")
                val macAddress = resp?.data ?: "UNKNOWN"
                complete(null, macAddress)
            }
        }
    }

    /**
     * Reads the current tracker time first, but that result is only logged: even if getTime fails,
     * the timezone and time commands are still sent.
     */
    override fun setTime(timestamp: Int, complete: (PPHTrackerError?) -> Unit) {
        getTime { error, trackerTime ->
            logger?.info(TAG, "Datetime from tracker: $trackerTime, Error: $error")
            val setTimezoneCommand = PPHTracker2023SetTimezoneCommand(
                PPHTracker2023SetTimezoneCommandParams(sgTimezoneOffsetHoursToGMT))
            val setTimeCommand = PPHTracker2023SetTimeCommand(
                PPHTracker2023SetTimeCommandParams(timestamp))
            // The timezone command is listed before the time command, so the timestamp is written
            // after the tracker has received the 8-hour offset.
            val commands:List<PPHBleCommandV3<*, *>> = listOf(setTimezoneCommand, setTimeCommand)

            gatt.executeCommands(commands) { cmdResults ->
                logger?.info(TAG, "Set-time (with timezone-offset-hours-to-GMT) result: $cmdResults")
                val errors = cmdResults.mapNotNull { it.third }
                if (errors.isNotEmpty()) {
                    logger?.error(TAG, "Error during set-time: $errors")
                    complete(errors.lastOrNull())
                } else complete(null)
            }
        }
    }

    /**
     * Reads the time and the timezone in one batch and reports the timezone relative to the fixed
     * 8-hour offset; any command error wins over the parsed values.
     */
    override fun getTime(complete: (PPHTrackerError?, PPHTrackerZonedTime?) -> Unit) {
        val getTimeCommand = PPHTracker2023GetTimeCommand()
        val getTimezoneCommand = PPHTracker2023GetTimezoneCommand()
        val commands:List<PPHBleCommandV3<*, *>> = listOf(getTimeCommand, getTimezoneCommand)

        gatt.executeCommands(commands, true) { cmdResults ->
            logger?.info(TAG, "Get-time (with timezone-offset-hours-to-GMT) result: $cmdResults")
            val errors = cmdResults.mapNotNull { it.third }
            if (errors.isNotEmpty()) {
                complete(errors.lastOrNull(), null)
            } else {
                // Results are matched to commands by instance key rather than by position in the
                // list.
                val getTimeResult = cmdResults.firstOrNull(){ it.first == getTimeCommand.instanceKey.toString() }?.second
                val getTimezoneResult = cmdResults.firstOrNull(){ it.first == getTimezoneCommand.instanceKey.toString() }?.second

                // A missing response for either command counts as GetTimeFailed even when no error
                // was reported.
                if (getTimeResult == null || getTimezoneResult == null) {
                    complete(PPHTrackerError.GetTimeFailed, null)
                } else {
                    val trackerZoneDateTime: String = (getTimeResult as GetDataResponse<*>).data as String
                    // The casts assume a String time and a Double offset; for example a reported
                    // offset of 9.0 becomes 9.0 - 8.0 = 1.0 in the returned zoned time.
                    val trackerTimezoneOffsetHoursToGMT = (getTimezoneResult as GetDataResponse<*>).data as Double
                    // Offset is reported relative to the SG timezone
                    val zonedTimeToSG = PPHTrackerZonedTime(trackerZoneDateTime, trackerTimezoneOffsetHoursToGMT - sgTimezoneOffsetHoursToGMT)
                    complete(null, zonedTimeToSG)
                }
            }
        }
    }

    /**
     * Fetches server time, works out how many day offsets to download, then runs one activity
     * command and one heart-rate command per offset in a single batch. The results are parsed,
     * gap-filled and delta-adjusted before being returned.
     */
    override fun getStepsAndMvpaData(
        days: Int,
        complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>) -> Unit
    ) {
        PPHTimeService(config.serverTimeUrl!!)
            .getTimeStamp { trackerSyncTimestamp ->
                if (trackerSyncTimestamp == null) {
                    // Without server time nothing is sent to the tracker and an empty list is
                    // returned with the error.
                    complete(PPHTrackerError.ServerTimeNotAvailable, emptyList())
                } else {
                    // The seconds timestamp is widened to Long before multiplying; an Int product
                    // such as 1,700,000,000 × 1000 would overflow.
                    val trackerSyncToDate = Date(trackerSyncTimestamp.toLong() * 1000)
                    // The count produced here drives both command lists below as offsets 0 until
                    // n, so 0 means no commands are sent.
                    val daysToDownloadOffset = getDaysToSync(days, trackerSyncToDate, config.lastSyncedAt)
                    logger?.info(TAG, "Days to sync: $daysToDownloadOffset")

                    // Each command gets its day offset together with the same sync date, so offset
                    // 0 is the sync day and higher offsets go back from it.
                    val getDayTotalActivityCommandList = (0 until daysToDownloadOffset).map { dayOffset ->
                        PPHTracker2023GetDayTotalActivityCommand(
                            PPHTracker2023GetDayTotalActivityCommandParams(dayOffset, trackerSyncToDate))
                    }
                    val getHeartRateCommandList = (0 until daysToDownloadOffset).map { dayOffset ->
                        PPHTracker2023GetHeartRateCommand(
                            PPHTracker2023GetHeartRateCommandParams(dayOffset, trackerSyncToDate)
                        )
                    }
                    // Activity commands come before heart-rate commands; the two key lists below
                    // split the mixed results back into their groups.
                    val commands:List<PPHBleCommandV3<*, *>> = getDayTotalActivityCommandList + getHeartRateCommandList
                    val getDayTotalActivityInstanceKeys = getDayTotalActivityCommandList.map { it.instanceKey.toString() }
                    val getHeartRateInstanceKeys = getHeartRateCommandList.map { it.instanceKey.toString() }

                    gatt.executeCommands(commands, true) { cmdResults ->
                        val errors = cmdResults.mapNotNull { it.third }
                        val dayTotalActivityCmdResults = cmdResults.filter { it.first in getDayTotalActivityInstanceKeys }
                        val heartRateCmdResults = cmdResults.filter { it.first in getHeartRateInstanceKeys }
                        // A single error in any command discards all downloaded data for this
                        // call.
                        if (errors.isNotEmpty()) {
                            dayTotalActivityCmdResults
                                .mapNotNull { it.third }
                                .let { logger?.error(TAG, "Error during get-activity-data: $it") }
                            heartRateCmdResults
                                .mapNotNull { it.third }
                                .let { logger?.error(TAG, "Error during get-heart-rate-data: $it") }

                            // A timeout is reported in preference to any other error; otherwise
                            // the last error in result order is returned.
                            if (errors.contains(PPHTrackerError.TimeOut)) {
                                complete(PPHTrackerError.TimeOut, emptyList())
                            } else complete(errors.last(), emptyList())
                        } else {
                            // Null responses and payloads of any other type are dropped without an
                            // error, so a day can silently contribute nothing.
                            val rawDayTotalActivityList: List<DayTotalActivityData> = dayTotalActivityCmdResults.mapNotNull { it.second }
                                .filterIsInstance<GetDataResponse<*>>()
                                .map { it.data }
                                .filterIsInstance<DayTotalActivityData>()
                                .toList()
                            // Each heart-rate response carries a list, so the lists for all days
                            // are flattened into one sequence before parsing.
                            val rawStepsAndMvpaAndHeartRateList: List<PPHStepsAndHeartRateData> = heartRateCmdResults.mapNotNull { it.second }
                                .filterIsInstance<GetDataResponse<*>>()
                                .map { it.data }
                                .filterIsInstance<List<*>>()
                                .flatten()
                                .filterIsInstance<PPHStepsAndHeartRateData>()
                                .toList()
                            logger?.longInfo(TAG, "Raw day-total-activity-items: $rawDayTotalActivityList")
                            logger?.longInfo(TAG, "Raw steps-and-heart-rate-items: $rawStepsAndMvpaAndHeartRateList")

                            // Parsing combines the day totals with the intra-day records, using
                            // the configured age and the V3 MVPA calculation.
                            var parsed = parseStepsAndMvpaData(rawDayTotalActivityList, rawStepsAndMvpaAndHeartRateList, config.age, MvpaCalculationVersion.V3)
                            // Missing days within the downloaded range are filled with empty
                            // entries, based on the sync date and the day count.
                            parsed = fillGapsWithEmpty(parsed, trackerSyncToDate, daysToDownloadOffset)

                            // apply delta logic
                            val stepsAndMvpa = PPHDeltaLogicUtil().applyDeltaLogicIfNeededV2(parsed, config, trackerSyncToDate, daysToDownloadOffset, MvpaCalculationVersion.V3)
                            logger?.longInfo(TAG, "Get-steps-and-mvpa-data result (${stepsAndMvpa.size}): $stepsAndMvpa")

                            complete(null, stepsAndMvpa)
                        }
                    }
                }
            }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
        activityEventManager.onActivityResult(activity, requestCode, resultCode, intent)
    }

    /**
     * Fetches server time, runs one intra-day sleep command per day offset, and flattens the
     * returned records. It then checks the tracker's sleep-processing status before grouping the
     * records into sessions.
     */
    override fun getSleepData(
        days: Int,
        complete: (PPHTrackerError?, GetTrackerDataResponse<List<SleepSession>>?) -> Unit
    ) {
        PPHTimeService(config.serverTimeUrl!!)
            .getTimeStamp { trackerSyncTimestamp ->
                if (trackerSyncTimestamp == null) {
                    complete(
                        PPHTrackerError.ServerTimeNotAvailable,
                        GetTrackerDataResponse<List<SleepSession>>(emptyList())
                    )
                } else {
                    val syncToDate = Date(trackerSyncTimestamp.toLong() * 1000)
                    // Unlike the step sync, the sleep day count also depends on whether the
                    // previous sleep sync was complete.
                    val daysToDownloadOffset =
                        getSleepDaysToSync(days, syncToDate, config.lastSyncedAt, config.isLastSleepSyncComplete)

                    val getSleepDataCommands: List<PPHTracker2023GetSleepIntraDayDataCommand> =
                        (0 until daysToDownloadOffset).map { dayOffset ->
                            PPHTracker2023GetSleepIntraDayDataCommand(
                                PPHTracker2023GetSleepIntraDayDataCommandParams(dayOffset, syncToDate)
                            )
                        }
                    gatt.executeCommands(getSleepDataCommands, true) { cmdResults ->
                        val errors : List<PPHTrackerError> = cmdResults.mapNotNull { it.third }
                        // Only a timeout aborts the sleep sync; other command errors are ignored
                        // and whatever records did arrive are still parsed.
                        if (errors.contains(PPHTrackerError.TimeOut)) {
                            logger?.error(TAG, "Error during get-sleep-data: $errors")
                            complete(
                                PPHTrackerError.TimeOut,
                                GetTrackerDataResponse<List<SleepSession>>(emptyList())
                            )
                        } else {
                            // Records from all days are merged into one list; null responses and
                            // non-SleepRecord items are dropped.
                            val rawSleepRecords: List<SleepRecord> = cmdResults
                                .mapNotNull { it.second }
                                .filterIsInstance<GetDataResponse<*>>()
                                .map { it.data }
                                .filterIsInstance<List<*>>()
                                .flatten()
                                .filterIsInstance<SleepRecord>()
                                .toList()
                            logger?.longInfo(TAG, "Raw sleep-records: (${rawSleepRecords.size}): $rawSleepRecords")

                            // The error argument is ignored. The force-unwrap relies on every path
                            // of this class's status check passing a non-null value.
                            isSleepDataProcessingCompleted { _, completed ->
                                val sleepSessions = parseTracker2023SleepSessions(
                                    rawSleepRecords,
                                    syncToDate,
                                    config.registeredAt,
                                    config.lastSyncedAt,
                                    completed!!
                                )
                                logger?.longInfo(TAG, "Get-sleep-data result (${sleepSessions.size}): $sleepSessions")
                                complete(null, GetTrackerDataResponse(sleepSessions))
                            }
                        }
                    }
                }
            }
    }

    /**
     * Sends the last-synced flag and reports true on success; on error it reports false along with
     * the error.
     */
    override fun setLastSyncedFlag(complete: (PPHTrackerError?, Boolean?) -> Unit) {
        val setLastSyncedFlagCommand : PPHSetLastSyncedFlagCommand = PPHSetLastSyncedFlagCommand()

        gatt.executeCommand(setLastSyncedFlagCommand){ resp: SendCommandResponse?, error: PPHTrackerError? ->
            logger?.info(TAG, "Set-last-synced-flag result: $resp")
            if (error != null) {
                complete(error, false)
            } else {
                complete(null, true)
            }
        }

    }

    /**
     * Never reports an error. A disabled toggle or a failed query both count as completed, and
     * only a status actually read from the tracker is cached.
     */
    override fun isSleepDataProcessingCompleted(complete: (PPHTrackerError?, Boolean?) -> Unit) {
        // If the sleep-status command is disabled, always return true
        if (!config.sleepStatusCommandToggle) {
            // The toggle short-circuit is not cached, so changing the toggle in config takes
            // effect on the next call.
            complete(null, true)
            return
        }

        // A cached answer is returned without sending any command until tearDown clears it.
        if (isSleepDataProcessingCompleted != null) {
            complete(null, isSleepDataProcessingCompleted)
            return
        }

        val getSleepDataStatusCommand: PPHTracker2023GetSleepDataStatusCommand =
            PPHTracker2023GetSleepDataStatusCommand()
        gatt.executeCommand(getSleepDataStatusCommand
        ) { resp: GetDataResponse<SleepDataStatus>?, error: PPHTrackerError? ->
            logger?.info(TAG, "Get-sleep-data-status result: $resp")
            val status = resp?.data
            if (error == null && status != null) {
                // Any status other than IN_PROGRESS, including values beyond the two named ones,
                // counts as completed.
                isSleepDataProcessingCompleted = when (status) {
                    SleepDataStatus.COMPLETED -> true
                    SleepDataStatus.IN_PROGRESS -> false
                    else -> true
                }
                complete(null, isSleepDataProcessingCompleted)
            } else {
                logger?.error(TAG, "Get-sleep-data-status error: $error")
                // A failed query falls back to true without caching, so the next call asks the
                // tracker again.
                complete(null, true)
            }
        }
    }
}
