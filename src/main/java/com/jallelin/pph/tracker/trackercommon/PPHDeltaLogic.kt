/*
 * Removes data recorded before a user registered from tracker readings during the first week after
 * registration. For steps and activity, the entry at index days - 1 has its step count reduced by
 * the steps of the last pre-registration activity. Its moderate and vigorous minutes are then
 * recomputed from post-registration activities only. The V2 entry point sorts days and activities
 * first, then hands off to the same routine. Sleep sessions are filtered instead of adjusted.
 * Outside the first-week window the lists pass through unaltered, apart from V2's sorting.
 */
package com.jallelin.pph.tracker.trackercommon

import android.app.Activity
import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.longInfo
import com.jallelin.pph.tracker.models.PPHActivityData
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.SleepSession
import com.jallelin.pph.tracker.utils.daysToSync
import com.jallelin.pph.tracker.utils.format
import com.jallelin.pph.tracker.utils.getDurationMins
import com.jallelin.pph.tracker.utils.isSameDayWith
import com.jallelin.pph.tracker.utils.toDate
import com.jallelin.pph.tracker.utils.toInt
import java.util.Date

interface PPHDeltaLogic {

    /**
     * Changes at most one element of result. The entry at index days - 1 is treated as today's, so
     * days must be between 1 and result.size or indexing throws.
     */
    fun applyDeltaLogicIfNeeded(
        result: List<Pair<PPHStepsData, PPHDailyActivityData>>,
        config: PPHTrackerConfiguration,
        now: Date,
        days: Int,
        version: MvpaCalculationVersion = MvpaCalculationVersion.V1
    ): List<Pair<PPHStepsData, PPHDailyActivityData>> {
        logger?.longInfo(
            "",
            "Try to apply 'steps-and-mvpa delta-logic' with params: registeredAt:${
                config.registeredAt.format(
                    "yyyy-MM-dd'T'HH:mm:ssZ"
                )
            }, lastSyncedAt:${
                config.lastSyncedAt.format(
                    "yyyy-MM-dd'T'HH:mm:ssZ"
                )
            }, serverNow:${
                now.format(
                    "yyyy-MM-dd'T'HH:mm:ssZ"
                )
            }, days:${days}, age:${config.age}, logic-version:$version, on input raw-items (${result.size}): $result"
        )
        // The delta applies only while the last sync falls on the registration day and serverNow
        // is at most 7 days past registration; any later sync means earlier days were already
        // delta-adjusted.
        if (config.lastSyncedAt.isSameDayWith(config.registeredAt) && now.daysToSync(config.registeredAt) <= 7) {
            val (todayStepsData, todayActivityData) = result[days - 1]

            val steps = todayStepsData.steps
            val actsInOneDay = todayActivityData.dataList

            // Activity timestamps are compared as integers against this converted registration
            // time, so both must use the same unit.
            val registrationTimestamp = config.registeredAt.toInt()
            val activityBeforeRegistration = arrayListOf<PPHActivityData>()
            val activityAfterRegistration = arrayListOf<PPHActivityData>()
            actsInOneDay.forEach {
                if (it.timestamp == 0) {
                    // entries without a timestamp are skipped
                } else if (it.timestamp >= registrationTimestamp) {
                    activityAfterRegistration.add(it)
                } else {
                    activityBeforeRegistration.add(it)
                }
            }
            // lastOrNull takes list order, not the largest timestamp, so the result is only the
            // latest pre-registration entry when dataList is sorted, as V2 ensures.
            val lastActBeforeRegistration = activityBeforeRegistration.lastOrNull()
            // The step count here is a running daily total, so subtracting the last
            // pre-registration reading leaves only steps taken afterwards: 5000 total minus 1200
            // gives 3800. If the reading exceeds the total, the result is clamped to 0.
            val newSteps = (steps - (lastActBeforeRegistration?.steps ?: 0)).coerceAtLeast(0)
            // Only post-registration activities feed the MVPA calculation, so minutes from before
            // registration never count.
            val mvpa = PPHMVPACalculator().calculateMVPA(activityAfterRegistration, config.age, 10, version)

            // A copy is edited, so the caller's list is left untouched and only the today entry is
            // replaced.
            val rets = result.toMutableList()
            rets[days - 1] = Pair(
                PPHStepsData(steps = newSteps),
                PPHDailyActivityData(
                    date = todayActivityData.date,
                    dataList = todayActivityData.dataList,
                    mvpa = mvpa.moderate,
                    vigorousMvpa = mvpa.vigorous
                )
            )

            logger?.longInfo("", "Result steps-and-mvpa items after delta-logic: (${rets.size}): $rets")
            return rets
        } else {
            logger?.info("", "Not applying 'steps-and-mvpa delta-logic' to the input raw-items, not required")
            return result
        }
    }

    /**
     * Sorting happens before delegating, so lastOrNull in applyDeltaLogicIfNeeded sees activities
     * ordered by timestamp, with ties broken by steps.
     */
    fun applyDeltaLogicIfNeededV2(
        result: List<Pair<PPHStepsData, PPHDailyActivityData>>,
        config: PPHTrackerConfiguration,
        now: Date,
        days: Int,
        version: MvpaCalculationVersion
    ): List<Pair<PPHStepsData, PPHDailyActivityData>> {
        // Sort the result, from latest day to oldest day !!!
        // Sort inner dataList, by activity.timestamp and activity.steps

        val sortedLatestDayFirst = result.sortedByDescending { it.second.date }
        // A new PPHDailyActivityData is built instead of mutating the input, and existing mvpa
        // values are carried over until the delta recomputes them.
        val sortedActivityDataListInEachDay = sortedLatestDayFirst.map {
            val sortedDataList =
                it.second.dataList.sortedWith(compareBy<PPHActivityData> { it.timestamp }.thenBy { it.steps })
            Pair(
                it.first,
                PPHDailyActivityData(
                    date = it.second.date,
                    dataList = sortedDataList,
                    mvpa = it.second.mvpa,
                    vigorousMvpa = it.second.vigorousMvpa
                )
            )
        }

        return applyDeltaLogicIfNeeded(sortedActivityDataListInEachDay, config, now, days, version)
    }

    /**
     * Sessions are kept or dropped whole; none is trimmed.
     */
    fun applySleepSessionsDeltaLogicIfNeeded(
        rawSleepSessions: List<SleepSession>,
        serverNow: Date,
        registeredAt: Date,
        lastSyncedAt: Date?
    ): List<SleepSession> {
        logger?.longInfo(
            "",
            "Try to apply 'sleep-sessions delta-logic' with params: " +
                    "registeredAt:${registeredAt.format("yyyy-MM-dd'T'HH:mm:ssZ")}, " +
                    "lastSyncedAt:${lastSyncedAt?.format("yyyy-MM-dd'T'HH:mm:ssZ")}, " +
                    "serverNow:${serverNow.format("yyyy-MM-dd'T'HH:mm:ssZ")}, " +
                    "on input items (${rawSleepSessions.size}): $rawSleepSessions"
        )
        // Without any prior sync there is no boundary to filter against, so everything passes
        // through.
        if (lastSyncedAt == null) {
            return rawSleepSessions
        }

        if (rawSleepSessions.isNotEmpty()) {
            if (serverNow.daysToSync(registeredAt) > 7) {
                logger?.info("", "Not applying 'sleep-sessions delta-logic' to the input items, not required")
                return rawSleepSessions
            }

            // vList holds sessions that are kept; iList holds rejected ones and is used only for
            // logging.
            val (vList, iList) = rawSleepSessions.partition {
                if (it.startTime == "" || it.endTime == "") {
                    return@partition false
                }
                // A start or end time that toDate can't parse throws here instead of being
                // rejected.
                val startTime = it.startTime.toDate()!!
                val endTime = it.endTime.toDate()!!

                val v: Boolean
                // Once a sync after registration exists, sessions must start at or after
                // registration. They also must either end at or after lastSyncedAt or end at most
                // 180 minutes before it.
                if (lastSyncedAt > registeredAt) {
                    v = if(startTime < registeredAt) false else {
                        if (endTime < lastSyncedAt) {
                            if (endTime >= lastSyncedAt) {
                                false

                            } else {
                                // With lastSyncedAt at 08:00, a session ending at 06:00 is 120
                                // minutes back and kept, while one ending at 04:00 is 240 minutes
                                // back and dropped.
                                getDurationMins(endTime, lastSyncedAt)!! <= 180
                            }
                        } else {
                            true
                        }
                    }

                } else {
                    // Before any later sync, the only rule is that the session starts at or after
                    // registration.
                    v = if(startTime < registeredAt) false else true
                }

                v
            }
            if (iList.isNotEmpty()) {
                logger?.longInfo("", "Filter out invalid-sleep-sessions by delta-logic (${iList.size}): $iList")
            }

            logger?.longInfo("", "Result sleep-sessions items after delta-logic: (${vList.size}): $vList")
            return vList
        } else {
            return rawSleepSessions
        }
    }

    /**
     * Uses the same window and split as applyDeltaLogicIfNeeded, but keeps the step count as
     * reported and calls the calculator with its default arguments.
     */
    fun applyDeltaLogicForIxsanex(
        result: List<Pair<PPHStepsData, PPHDailyActivityData>>,
        config: PPHTrackerConfiguration,
        now: Date,
        days: Int,
        activity: Activity
    ): List<Pair<PPHStepsData, PPHDailyActivityData>> {
        if (config.lastSyncedAt.isSameDayWith(config.registeredAt) && now.daysToSync(config.registeredAt) <= 7) {
            val (todayStepsData, todayActivityData) = result[days - 1]

            val steps = todayStepsData.steps
            val actsInOneDay = todayActivityData.dataList

            val registrationTimestamp = config.registeredAt.toInt()
            val activityBeforeRegistration = arrayListOf<PPHActivityData>()
            val activityAfterRegistration = arrayListOf<PPHActivityData>()
            actsInOneDay.forEach {
                if (it.timestamp == 0) {
                    // entries without a timestamp are skipped
                } else if (it.timestamp >= registrationTimestamp) {
                    activityAfterRegistration.add(it)
                } else {
                    activityBeforeRegistration.add(it)
                }
            }
            val mvpa = PPHMVPACalculator().calculateMVPA(activityAfterRegistration, config.age)

            val rets = result.toMutableList()
            // Only the MVPA fields of the today entry change; steps are copied as they were.
            rets[days - 1] = Pair(
                PPHStepsData(steps = steps),
                PPHDailyActivityData(
                    date = todayActivityData.date,
                    dataList = todayActivityData.dataList,
                    mvpa = mvpa.moderate,
                    vigorousMvpa = mvpa.vigorous
                )
            )
            return rets
        }
        return result
    }
}
