/*
 * Builds the sleep sessions for past days from a flat list of sleep records and passes them
 * through a delta step. Records are grouped by pickOutRawSleepSessionDataSets. Each group's items
 * go through fillNoDataRangeWithUnknown, groups removed by filterOutSleepSessionsLessThan2Hrs are
 * dropped, and each remaining group is parsed into one session.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.models.RawSleepSession
import com.jallelin.pph.tracker.models.SleepRecord
import com.jallelin.pph.tracker.models.SleepSession
import com.jallelin.pph.tracker.trackercommon.PPHDeltaLogicUtil
import com.jallelin.pph.tracker.trackercommon.fillNoDataRangeWithUnknown
import com.jallelin.pph.tracker.trackercommon.filterOutSleepSessionsLessThan2Hrs
import com.jallelin.pph.tracker.trackercommon.parseSleepSession
import com.jallelin.pph.tracker.trackercommon.pickOutRawSleepSessionDataSets
import java.util.Date

fun parseAxtroFit3PastDaysSleepSessions(
        pastDays5MinApartItems: List<SleepRecord>,
        serverNow: Date,
        registeredAt: Date,
        lastSyncedAt: Date?
): List<SleepSession> {
    val sleepSessions =
        pickOutRawSleepSessionDataSets(pastDays5MinApartItems)
            .map { session ->
                RawSleepSession( fillNoDataRangeWithUnknown(session.items) )
            }
            .filterOutSleepSessionsLessThan2Hrs()
            .map { parseSleepSession(it) }
            .reversed()

    // lastSyncedAt may be null and is handed on unchanged with the server and registration dates.
    return PPHDeltaLogicUtil().applySleepSessionsDeltaLogicIfNeeded(
        sleepSessions, serverNow, registeredAt, lastSyncedAt
    )
}
