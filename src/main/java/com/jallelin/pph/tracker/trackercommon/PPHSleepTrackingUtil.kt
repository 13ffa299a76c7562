/*
 * Turns timestamped sleep records, each treated as the end of a five-minute slot, into sleep
 * sessions. pickOutRawSleepSessionDataSets sorts the records and cuts them into raw sessions
 * wherever a sleep record is bordered by thirty minutes of only awake or unknown records. It then
 * converts long sessions to stage categories and drops any session that fails
 * isRawSleepSessionValid. parseSleepSession folds a raw session into intervals of equal category
 * and dates it by its start time. The remaining filters trim results by duration, by server time,
 * or by dropping the newest session while processing is unfinished.
 */
package com.jallelin.pph.tracker.trackercommon

import com.jallelin.pph.tracker.getLogger
import com.jallelin.pph.tracker.longInfo
import com.jallelin.pph.tracker.models.RawSleepSession
import com.jallelin.pph.tracker.models.SleepInterval
import com.jallelin.pph.tracker.models.SleepRecord
import com.jallelin.pph.tracker.models.SleepSession
import com.jallelin.pph.tracker.models.SleepStageCategory
import com.jallelin.pph.tracker.models.SleepType
import com.jallelin.pph.tracker.utils.addDays
import com.jallelin.pph.tracker.utils.addMinutes
import com.jallelin.pph.tracker.utils.format
import com.jallelin.pph.tracker.utils.getDurationMins
import com.jallelin.pph.tracker.utils.getIntermediate5MinsStamps
import com.jallelin.pph.tracker.utils.isBefore12Noon
import com.jallelin.pph.tracker.utils.toDate

import java.util.Date

/**
 * Width in minutes of the look-back and look-ahead windows used to split sessions, and of the gap
 * checked by isAwakeIntervalAbove30Mins; the run check inside isRawSleepSessionValid uses its own
 * literal 30.
 */
const val SLEEP_SESSION_SPLITTER_MINS = 30

/**
 * Checks run in order, stage list first, so SAWAKE, LIGHT, REM and DEEP give STAGE, and CAWAKE,
 * RESTLESS and ASLEEP give CLASSIC; every other category, UNKNOWN included, gives
 * SleepType.UNKNOWN.
 */
internal fun parseSleepType(category: SleepStageCategory): SleepType {
    fun isStageSleep(input: SleepStageCategory): Boolean {
        val expected = listOf(SleepStageCategory.SAWAKE, SleepStageCategory.LIGHT, SleepStageCategory.REM, SleepStageCategory.DEEP)
        return expected.contains(input)
    }

    fun isClassicSleep(input: SleepStageCategory): Boolean {
        val expected = listOf(SleepStageCategory.CAWAKE, SleepStageCategory.RESTLESS, SleepStageCategory.ASLEEP)
        return expected.contains(input)
    }

    return when {
        isStageSleep(category) -> SleepType.STAGE
        isClassicSleep(category) -> SleepType.CLASSIC
        else -> SleepType.UNKNOWN
    }
}


/**
 * Both awake variants and UNKNOWN count as not sleeping, so gaps filled with UNKNOWN split and
 * invalidate sessions exactly like real wakefulness.
 */
internal fun isSleepAwakeOrUnknown(input: SleepStageCategory): Boolean {
    val sleepAwakeTypes = listOf(SleepStageCategory.SAWAKE, SleepStageCategory.CAWAKE, SleepStageCategory.UNKNOWN)
    return sleepAwakeTypes.contains(input)
}

/**
 * An empty list returns true; this is how a record with no neighbours within thirty minutes counts
 * as bordered by wakefulness.
 */
internal fun areAllSleepAwake(items: List<SleepRecord>): Boolean {
    return items.all { isSleepAwakeOrUnknown(it.sleepStageCategory) }
}

/**
 * NON_SLEEP and UNKNOWN are ignored and exactly one remaining type is required, so an empty list,
 * or one holding only those two types, returns false.
 */
internal fun areAllItemsHaveSameSleepType(items: List<SleepRecord>): Boolean {
    return items.filter {
        (it.sleepType != SleepType.NON_SLEEP) && (it.sleepType != SleepType.UNKNOWN)
    }.distinctBy {
        it.sleepType
    }.size == 1
}

/**
 * True when the end is thirty or more minutes after the start: 01:00 to 01:30 passes, 01:00 to
 * 01:25 fails. The non-null assertions throw NullPointerException if toDate returns null.
 */
internal fun isAwakeIntervalAbove30Mins(interval: SleepInterval, timeFormat: String = "yyyy-MM-dd'T'HH:mm:ss"): Boolean = addMinutes(toDate(interval.intervalStartDateTime, timeFormat)!!, SLEEP_SESSION_SPLITTER_MINS).time <= toDate(interval.intervalEndDateTime, timeFormat)!!.time

/**
 * Same comparison with a 120 minute threshold on the session's start and end strings.
 */
internal fun isSleepSessionAbove2Hrs(session: SleepSession, timeFormat: String = "yyyy-MM-dd'T'HH:mm:ss") = addMinutes(toDate(session.startTime, timeFormat)!!, 120).time <= toDate(session.endTime, timeFormat)!!.time

fun isRawSleepSessionValid(input: RawSleepSession): Boolean {
    // Appends one record to the current run of awake records.
    val groupContinuousSleepAwakes: (List<SleepRecord>, SleepRecord) -> List<SleepRecord> = { awakeBuffer, nextSleepRecord ->
        awakeBuffer.plus(nextSleepRecord)
    }

    // Pair.first marks an awake run as closed (true) or still open (false); only open runs are
    // extended. A run left open at the end, made of trailing awake records, is still measured.
    val rawSleepSessionDurationChecks: (RawSleepSession) -> Boolean = { rawSleepSession ->
        // Groups consecutive awake/unknown records; a group is closed once a sleep record follows it
        val sleepAwakeIntercepts = rawSleepSession.items.fold(listOf<Pair<Boolean, List<SleepRecord>>>()) { acc, next ->
            val lastGroup = acc.lastOrNull()
            val accAwakeBuffer = lastGroup?.second ?: listOf()


            // Awake or unknown record: extend the open run, or start a new open run when there is
            // none or the last is closed.
            if (isSleepAwakeOrUnknown(next.sleepStageCategory)) {
                (lastGroup?.takeIf { !it.first }?.let {
                    acc.dropLast(1).plusElement(
                        Pair(
                            false,
                            groupContinuousSleepAwakes(accAwakeBuffer, next)
                        )
                    )
                } ?: acc.plus(Pair(false, listOf(next)))
                        )

            } else {
                // Sleep record: close the open run so the next awake record starts a fresh one.
                // Runs follow list order only, so a time gap between awake records does not split
                // a run.
                lastGroup?.takeIf { !it.first }?.let {
                    acc.dropLast(1).plusElement(Pair(true, accAwakeBuffer))
                } ?: acc
            }

        }
        val hasInvalidSleepSession = sleepAwakeIntercepts.map { intercept ->
            val sortedAwakes = intercept.second.sortedBy { it.datetime.time }
            // The span includes the five minutes covered by the first record: awakes from 01:00 to
            // 01:25 give 00:55 to 01:25, 30 minutes, which fails. Runs always hold at least one
            // record, and a null duration counts as 0.
            getDurationMins(addMinutes(sortedAwakes.first().datetime, -5), sortedAwakes.last().datetime) ?: 0
        }.any { dur ->
            dur >= 30
        }

        !hasInvalidSleepSession
    }

    // The && chain short-circuits, so first() and last() run only after isNotEmpty passes.
    // sortedBy is stable, so equality means timestamps never decrease.
    return (// The items must not be empty, must be sorted and share one sleep type
            // The first and last items must not be awake or unknown
            // No group of awake/unknown records may last 30 minutes or more
                (input.items.isNotEmpty()) && input.items == input.items.sortedBy { it.datetime } &&
                        areAllItemsHaveSameSleepType(input.items) &&
                        !isSleepAwakeOrUnknown(input.items.first().sleepStageCategory) &&
                        !isSleepAwakeOrUnknown(input.items.last().sleepStageCategory)) &&
            rawSleepSessionDurationChecks.invoke(input)
}

/**
 * Classic categories become their stage counterparts; categories without an entry, stage ones and
 * UNKNOWN included, come back unchanged.
 */
internal fun toStageType(input: SleepStageCategory): SleepStageCategory {
    val classicToStageMap = hashMapOf<SleepStageCategory, SleepStageCategory>(
        SleepStageCategory.CAWAKE to SleepStageCategory.SAWAKE,
        SleepStageCategory.RESTLESS to SleepStageCategory.LIGHT,
        SleepStageCategory.ASLEEP to SleepStageCategory.DEEP
    )
    return classicToStageMap[input] ?: input
}

/**
 * Keeps the timestamp and replaces only the category.
 */
fun toStageTypeSleepRecord(input: SleepRecord) = SleepRecord(input.datetime, toStageType(input.sleepStageCategory))

/**
 * Past/Limit - Included
 * @param currentTimestamp - present/anchor
 * */
internal fun getPast30MinsSleepRecords(pastDaysSleepRecords: List<SleepRecord>, currentTimestamp: Date): List<SleepRecord> {
    // Window is [current minus 30 min, current): the limit is included, the current record
    // excluded.
    val limit = addMinutes(currentTimestamp, -SLEEP_SESSION_SPLITTER_MINS)
    return pastDaysSleepRecords.filter { it.datetime.time < currentTimestamp.time && it.datetime.time >= limit.time }
}

/**
 * Following/Limit - Included
 * @param currentTimestamp - present/anchor
 * */
internal fun getFollowing30MinsSleepRecords(pastDaysSleepRecords: List<SleepRecord>, currentTimestamp: Date): List<SleepRecord> {
    val limit = addMinutes(
        currentTimestamp,
        SLEEP_SESSION_SPLITTER_MINS
    )
    // Window is (current, current plus 30 min]: the current record is excluded, the limit
    // included.
    return pastDaysSleepRecords.filter { it.datetime.time <= limit.time && it.datetime.time > currentTimestamp.time }
}

/**
 * Between each pair of neighbouring records, inserts UNKNOWN records at the stamps
 * getIntermediate5MinsStamps returns, keeping input order; the first record is added as is, and an
 * empty input gives an empty list.
 */
internal fun fillNoDataRangeWithUnknown(the5MinsApartSleepRecords: List<SleepRecord>) =
    the5MinsApartSleepRecords.fold(listOf<SleepRecord>()) { acc, sleepRecord ->
        acc.lastOrNull()?.let { last ->
            val unknownRecords = getIntermediate5MinsStamps(
                last.datetime,
                sleepRecord.datetime
            ).map { SleepRecord(it, SleepStageCategory.UNKNOWN) }
            acc.plus(unknownRecords).plusElement(sleepRecord)
        } ?: run {
            acc.plusElement(sleepRecord)
        }
    }

/**
 * Example: sleep records every five minutes from 22:00 to 23:00 with nothing around them. At 22:00
 * the past window is empty, so an open group starts; middle records see sleep on both sides and
 * join it; at 23:00 the following window is empty, so the group closes with it.
 */
internal fun pickOutRawSleepSessionDataSets(pastDaysSleepRecords: List<SleepRecord>): List<RawSleepSession> {
    val sorted = pastDaysSleepRecords.sortedBy { it.datetime }
    getLogger()?.longInfo("", "Sorted sleep-records: (${sorted.size}): $sorted")
    // Each Pair holds whether the group is closed (true) or open (false), plus its records.
    return sorted.fold(listOf<Pair<Boolean, List<SleepRecord>>>()) { acc, sleepRecord ->
        val lastRecordList = acc.lastOrNull()
        val lastRecordListIsSession = lastRecordList?.first
        val lastRecordListItems = lastRecordList?.second ?: listOf()

        // Both windows scan the whole sorted list for every record, and an empty window counts as
        // all awake.
        val isSleepRecordGroupAllSleepAwake = areAllSleepAwake(getPast30MinsSleepRecords(sorted, sleepRecord.datetime))
        val isCurrentSleepRecordNotSleepAwake = !isSleepAwakeOrUnknown(sleepRecord.sleepStageCategory)
        val isFollowingSleepRecordGroupAllSleepAwake = areAllSleepAwake(getFollowing30MinsSleepRecords(sorted, sleepRecord.datetime))

        when {
            // A sleep record with only wakefulness or nothing on both sides becomes a closed group
            // by itself.
            isCurrentSleepRecordNotSleepAwake && isSleepRecordGroupAllSleepAwake && isFollowingSleepRecordGroupAllSleepAwake -> {
                acc.plusElement(
                    Pair(
                        true,
                        listOf(sleepRecord)
                    )
                )
            }
            isCurrentSleepRecordNotSleepAwake && isSleepRecordGroupAllSleepAwake -> {
                acc.plusElement(Pair(false, listOf(sleepRecord)))
            }
            // Closes the last group with this record; with an empty accumulator it creates a
            // closed group holding only this record.
            isCurrentSleepRecordNotSleepAwake && isFollowingSleepRecordGroupAllSleepAwake -> {
                acc.dropLast(1).plusElement(Pair(true, lastRecordListItems.plusElement(sleepRecord)))
            }
            else -> {
                // Awake records and inner sleep records join an open group; after a closed group,
                // or with none, they are dropped, so awake records between sessions are discarded.
                when (lastRecordListIsSession) {
                    true -> acc
                    false -> acc.dropLast(1).plusElement(Pair(false, lastRecordListItems.plusElement(sleepRecord)))
                    else -> acc
                }
            }
        }
    }.map { RawSleepSession(it.second) }.map { rakeRawSleepSessionDataSet(it) }.filter { rawSleepSession ->
        val isValid = isRawSleepSessionValid(rawSleepSession)
        // Invalid sessions are logged and removed, not thrown.
        if (!isValid) {
            getLogger()?.warning("", "Found invalid raw-sleep-session: $rawSleepSession")
        }
        isValid
    }
}

internal fun rakeRawSleepSessionDataSet(rawSleepSession: RawSleepSession): RawSleepSession {
    if (rawSleepSession.items.isEmpty()) {
        return rawSleepSession
    }

    // Sessions of 3 hours or more are converted to stage-type records
    val rawSleepSessionDuration = rawSleepSession.rawSleepSessionDuration
    // A null duration, or one under 180, leaves the session untouched.
    if (rawSleepSessionDuration != null && rawSleepSessionDuration >= 180) {
        val transformedRawSleepRecords = rawSleepSession.items.map { toStageTypeSleepRecord(it) }
        return RawSleepSession(transformedRawSleepRecords)
    }

    return rawSleepSession
}

internal fun parseSleepSession(rawSleepSession: RawSleepSession): SleepSession {
    // Consecutive records of one category merge into one interval whose end moves to the latest
    // record; a new category starts five minutes before its first record. DEEP at 01:00 and 01:05
    // then LIGHT at 01:10 give DEEP 00:55 to 01:05 and LIGHT 01:05 to 01:10. Time gaps between
    // same-category records are not checked.
    val intervals = rawSleepSession.items.fold(listOf<SleepInterval>()) { acc, record ->
        acc.lastOrNull()?.takeIf {
            it.sleepStageCategory == record.sleepStageCategory
        }?.let { last ->
            acc.dropLast(1).plusElement(
                SleepInterval(
                    last.sleepStageCategory,
                    last.intervalStartDateTime,
                    format(record.datetime, "yyyy-MM-dd'T'HH:mm:ss")
                )
            )
        } ?: kotlin.run {
            acc.plusElement(
                SleepInterval(
                    record.sleepStageCategory,
                    format(addMinutes(record.datetime, -5), "yyyy-MM-dd'T'HH:mm:ss"),
                    format(
                        record.datetime,
                        "yyyy-MM-dd'T'HH:mm:ss"
                    )
                )
            )
        }
    }

    // Requires a non-empty session, since first() throws NoSuchElementException otherwise; the
    // type comes from the first record only.
    val sleepType = rawSleepSession.items.first().sleepType
    val sleepStartAt = intervals.first().intervalStartDateTime
    val sleepEndAt = intervals.last().intervalEndDateTime
    val sleepDate = calculateSleepDate(sleepStartAt, sleepEndAt)

    return SleepSession(sleepType, sleepDate, sleepStartAt, sleepEndAt, intervals)
}

/**
 * Only the start decides the date, parsed with toDate's default format; the non-null assertion
 * throws if that returns null. A start at 01:30 is dated the previous day, a start at 22:00 its
 * own day.
 */
internal fun calculateSleepDate(sleepStartAt: String, sleepEndAt: String): String = toDate(sleepStartAt)!!.let { sleepStartDate ->
    // A session starting before noon belongs to the previous day
    if (isBefore12Noon(sleepStartDate)) {
        format(addDays(sleepStartDate, -1), "yyyy-MM-dd")
    } else {
        format(sleepStartDate, "yyyy-MM-dd")
    }
}

fun filterOutSleepSessionsLessThan2Hrs(rawSleepSessions: List<RawSleepSession>) : List<RawSleepSession>{
    return rawSleepSessions.filter {
        val duration = it.rawSleepSessionDuration
        // A null duration is filtered out; exactly 120 is kept.
        val isAbove2Hrs = duration != null && duration >= 120
        if (!isAbove2Hrs) {
            getLogger()?.info("filterOutSleepSessionsLessThan2Hrs", "Sleep session less than 2 hours(filtered): ${it.start?.let { start -> format(start, "yyyy-MM-dd'T'HH:mm:ssZ") }}~${it.end?.let { end -> format(end, "yyyy-MM-dd'T'HH:mm:ssZ") }}, duration: $duration")
        }
        isAbove2Hrs
    }
}

/**
 * Without this JvmName the extension would compile to the same static JVM signature as the
 * function above.
 */
@JvmName("filterOutSleepSessionsLessThan2HrsOf")
fun List<RawSleepSession>.filterOutSleepSessionsLessThan2Hrs(): List<RawSleepSession> = filterOutSleepSessionsLessThan2Hrs(this)

/**
 * Sorting compares the startTime strings, so newest-first order holds when they all share one
 * zero-padded format.
 */
fun filterOutIncompleteSleepSessionIfNeeded(sleepSessions: List<SleepSession>, isSleepDataProcessingCompleted: Boolean): List<SleepSession> = sleepSessions.sortedByDescending { it.startTime }.run {

    if(isSleepDataProcessingCompleted){
        getLogger()?.info("filterOutIncompleteSleepSessionIfNeeded", "Sleep data processing completed, filter out sleep sessions not required.")
        this
    }else{
        // Drops the latest session while processing is still in progress
        getLogger()?.info("filterOutIncompleteSleepSessionIfNeeded", "Sleep data processing in progress, filter out latest sleep session is required.")
        // Removes the session with the latest start; an empty list stays empty.
        drop(1)
    }
}

fun filterOutFutureSleepRecords(sleepRecords: List<SleepRecord>, serverNow: Date): List<SleepRecord> {
    // The comparison is inclusive, so a record stamped exactly at serverNow is kept.
    return sleepRecords.filter { it.datetime <= serverNow }
}
