package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.longInfo
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerParameters
import com.jallelin.pph.tracker.models.PPHTrackerZonedTime
import com.jallelin.pph.tracker.trackercommon.MvpaCalculationVersion
import com.jallelin.pph.tracker.trackercommon.PPHDeltaLogicUtil
import com.jallelin.pph.tracker.trackercommon.fillGapsWithEmpty
import com.jallelin.pph.tracker.trackercommon.parseStepsAndMvpaData
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetDayTotalActivityCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetDayTotalActivityCommandParams
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetHeartRateCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetHeartRateCommandParams
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetTimeCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetTimezoneCommand
import com.jallelin.pph.tracker.utils.differentDayWithGapMoreThan5Mins
import com.jallelin.pph.tracker.utils.getDaysToSync
import com.jallelin.pph.tracker.utils.isSameDayWith
import com.jallelin.pph.tracker.utils.toDate
import java.util.Date

internal class PPHAxtroFit3Tracker : PPHGenericTracker() {

    fun getStepsAndMvpaData(
        days: Int,
        complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>) -> Unit
    ) {
        getServerTime { serverTime ->
            if (serverTime == null) {
                complete(
                    PPHTrackerError.ServerTimeNotAvailable,
                    emptyList()
                )
                return@getServerTime
            }
            // serverTime is in seconds and Date takes milliseconds, so 90 becomes 90000.
            val serverDate = Date(serverTime.toLong().times(1000))
            val daysToSync = getDaysToSync(days, serverDate, config.lastSyncedAt)

            // There is one command per day offset, from 0 to daysToSync - 1. If daysToSync is 0,
            // nothing is requested and the result may still be filled by the later steps.
            val getDayTotalActivityCommands = (0 until daysToSync).map {
                PPHAxtroFit3GetDayTotalActivityCommand(PPHAxtroFit3GetDayTotalActivityCommandParams(it))
            }
            gatt.executeCommands(getDayTotalActivityCommands, true) { res1 ->
                val errs1 = res1.mapNotNull { it.third }
                // Only a timeout aborts the sync. Other per-command errors are dropped, and the
                // days that did answer are still used.
                if (errs1.contains(PPHTrackerError.TimeOut)) {
                    logger?.error("", "Error during get-day-total-activity(s): $errs1")
                    return@executeCommands complete(PPHTrackerError.TimeOut, emptyList())
                }
                // Responses whose data is not a PPHTrackerDayTotalActivityItem are skipped, so a
                // failed day simply has no item here.
                val dayTotalActivityItems = res1.mapNotNull { it.second }
                    .asSequence()
                    .filterIsInstance<GetDataResponse<*>>()
                    .map { it.data }
                    .filterIsInstance<PPHTrackerDayTotalActivityItem>()
                    .toList()

                // The heart-rate fetch starts only after the activity commands finish, so the two
                // batches never overlap on the gatt queue.
                val getHeartRateCommands = (0 until daysToSync).map {
                    PPHAxtroFit3GetHeartRateCommand(PPHAxtroFit3GetHeartRateCommandParams(it, serverDate))
                }
                gatt.executeCommands(getHeartRateCommands, true) { res2 ->
                    val errs2 = res2.mapNotNull { it.third }
                    if (errs2.contains(PPHTrackerError.TimeOut)) {
                        logger?.error("", "Error during get-heart-rate(s): $errs2")
                        return@executeCommands complete(PPHTrackerError.TimeOut, emptyList())
                    }
                    // Each heart-rate response holds a list of items. The lists are flattened into
                    // one list for all days.
                    val stepsAndHeartRateItems = res2.mapNotNull { it.second }
                        .asSequence()
                        .filterIsInstance<GetDataResponse<*>>()
                        .map { it.data }
                        .filterIsInstance<List<*>>()
                        .flatten()
                        .filterIsInstance<PPHTrackerStepsAndHeartRateItem>()
                        .toList()
                    logger?.longInfo("", "Raw day-total-activity-items: $dayTotalActivityItems")
                    logger?.longInfo("", "Raw steps-and-heart-rate-items: $stepsAndHeartRateItems")

                    // The order matters. Gap days are filled before the delta logic, so the delta
                    // logic always sees one entry per day in the sync window.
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
                    complete(null, stepsAndMvpaData)
                }
            }
        }
    }

    fun getTime(complete: (PPHTrackerError?, PPHTrackerZonedTime?) -> Unit) {
        val getTimeCommand = PPHAxtroFit3GetTimeCommand()
        val getTimezoneCommand = PPHAxtroFit3GetTimezoneCommand()
        gatt.executeCommands(listOf(getTimeCommand, getTimezoneCommand), true) { res ->
            logger?.info("", "Get-time (with timezone-offset-hours-to-SG) result: $res")

            val errs = res.mapNotNull { it.third }
            // Unlike the step sync, any error fails the whole call, and only the last error is
            // reported.
            if (errs.isNotEmpty()) {
                return@executeCommands complete(errs.last(), null)
            }

            // Results are matched by instanceKey rather than by position in the list.
            val res1 = res.firstOrNull { it.first == getTimeCommand.instanceKey.toString() }?.second
            val res2 = res.firstOrNull { it.first == getTimezoneCommand.instanceKey.toString() }?.second
            if (res1 == null || res2 == null) {
                return@executeCommands complete(PPHTrackerError.GetTimeFailed, null)
            }
            // These casts throw if the tracker returns data of another type.
            val time = (res1 as GetDataResponse<*>).data as String
            val timezoneOffset = (res2 as GetDataResponse<*>).data as Double
            complete(null, PPHTrackerZonedTime(time, timezoneOffset))
        }
    }

    fun getTrackerParams(complete: (PPHTrackerError?, PPHTrackerParameters?) -> Unit) {
        getTrackerParametersCommand { res, err ->
            logger?.info("", "Get-tracker-parameters result: ${res?.data}")
            if (err != null) {
                return@getTrackerParametersCommand complete(err, null)
            }
            // res?.data can be null even when err is null.
            complete(null, res?.data)
        }
    }

    fun safeSetTimeAndTimezone(complete: (PPHTrackerError?) -> Unit) {
        getServerTime { serverTime ->
            if (serverTime == null) {
                return@getServerTime complete(PPHTrackerError.ServerTimeNotAvailable)
            }

            // The tracker clock is read first so it can be compared with the server clock before
            // anything is written.
            getTime { err, trackerDateTime ->
                if (err != null || trackerDateTime == null) {
                    return@getTime complete(PPHTrackerError.GetTimeFailed)
                }

                val trackerDate = trackerDateTime.datetime.toDate()
                if (trackerDate == null) {
                    logger?.error("","Invalid datetime returned from tracker: $trackerDateTime")
                    return@getTime complete(PPHTrackerError.GetTimeFailed)
                }
                val serverDate = Date(serverTime.toLong().times(1000))
                // skip set-time when the days differ but the clocks are within 5 minutes
                if (!trackerDate.isSameDayWith(serverDate)) {
                    val diffMins = trackerDate.differentDayWithGapMoreThan5Mins(serverDate)
                    // The skip path reports success, so callers cannot tell a skipped set-time
                    // from a performed one.
                    if (!diffMins) {
                        logger?.warning("","Skip set-time due to different day, and time diff is <5 mins")
                        return@getTime complete(null)
                    }
                }

                // Set-time runs when both dates fall on the same day, or when they differ by day
                // and differentDayWithGapMoreThan5Mins returns true.
                setTime(serverTime) { setTimeErr ->
                    if (setTimeErr != null) {
                        return@setTime complete(setTimeErr)
                    }
                    complete(null)
                }
            }
        }
    }
}
