/*
 * Turns a tracker 2023 list of sleep records into finished sleep sessions through a fixed chain of
 * shared helpers. Records dated after serverNow are dropped, and the rest are grouped into raw
 * session data sets whose no-data gaps are filled with unknown entries. Sessions under two hours
 * are discarded, and the rest are parsed and their order reversed. Delta logic is then applied
 * using the registration and last-sync dates, and an incomplete session may finally be removed
 * depending on isSleepDataProcessingCompleted.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023

import com.jallelin.pph.tracker.models.RawSleepSession
import com.jallelin.pph.tracker.models.SleepRecord
import com.jallelin.pph.tracker.models.SleepSession
import com.jallelin.pph.tracker.trackercommon.PPHDeltaLogicUtil
import com.jallelin.pph.tracker.trackercommon.fillNoDataRangeWithUnknown
import com.jallelin.pph.tracker.trackercommon.filterOutFutureSleepRecords
import com.jallelin.pph.tracker.trackercommon.filterOutIncompleteSleepSessionIfNeeded
import com.jallelin.pph.tracker.trackercommon.filterOutSleepSessionsLessThan2Hrs
import com.jallelin.pph.tracker.trackercommon.parseSleepSession
import com.jallelin.pph.tracker.trackercommon.pickOutRawSleepSessionDataSets
import java.util.Date

fun parseTracker2023SleepSessions(
    rawSleepRecords: List<SleepRecord>,
    serverNow: Date,
    registeredAt: Date,
    lastSyncedAt: Date?,
    isSleepDataProcessingCompleted: Boolean,
): List<SleepSession> {
    val pastSleepRecords = filterOutFutureSleepRecords(rawSleepRecords, serverNow)
    val picked = pickOutRawSleepSessionDataSets(pastSleepRecords)
    val rawSessions = picked.map { session ->
        RawSleepSession(fillNoDataRangeWithUnknown(session.items))
    }
    val sessionsOf2HrsOrMore = filterOutSleepSessionsLessThan2Hrs(rawSessions)
    val parsedSessions = sessionsOf2HrsOrMore.map {
        parseSleepSession(it)
    }.reversed()
    val appliedDeltaSleepSessions =
        PPHDeltaLogicUtil().applySleepSessionsDeltaLogicIfNeeded(
            parsedSessions,
            serverNow,
            registeredAt,
            lastSyncedAt
        )
    return filterOutIncompleteSleepSessionIfNeeded(
        appliedDeltaSleepSessions,
        isSleepDataProcessingCompleted
    )
}
