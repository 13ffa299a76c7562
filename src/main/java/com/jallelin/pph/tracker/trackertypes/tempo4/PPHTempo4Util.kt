/*
 * Provides the Tempo4 tracker sync helpers: building command byte lists for an option, recognising
 * end-of-data markers, judging whether received readings reach back far enough, and turning sleep
 * records into sessions. getPastDaysTempo4CommandData first runs the latest-segment command, then
 * repeats the next-segment command until a response is empty or the caller's completeness check
 * passes. Sleep records sampled into 5-minute slots go to parseTempo4PastDaysSleepSessions. That
 * function trims them to the sync window, groups them into sessions, drops short sessions and
 * applies the delta logic. The functions keep no shared state.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4

import com.jallelin.pph.tracker.coreblev2.PPHBleGattTransceiver
import com.jallelin.pph.tracker.getLogger
import com.jallelin.pph.tracker.longInfo
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.ITimeSeriesData
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.RawSleepSession
import com.jallelin.pph.tracker.models.SleepRecord
import com.jallelin.pph.tracker.models.SleepSession
import com.jallelin.pph.tracker.trackercommon.PPHDeltaLogicUtil
import com.jallelin.pph.tracker.trackercommon.fillNoDataRangeWithUnknown
import com.jallelin.pph.tracker.trackercommon.filterOutSleepSessionsLessThan2Hrs
import com.jallelin.pph.tracker.trackercommon.parseSleepSession
import com.jallelin.pph.tracker.trackercommon.pickOutRawSleepSessionDataSets
import com.jallelin.pph.tracker.utils.addDays
import com.jallelin.pph.tracker.utils.decodeHex
import com.jallelin.pph.tracker.utils.format
import com.jallelin.pph.tracker.utils.offsetDate
import com.jallelin.pph.tracker.utils.roundUpTo5Mins
import com.jallelin.pph.tracker.utils.toHex
import java.util.Date

fun getTempo4CommandBytes(
    baseBytes: List<Short>,
    option: Int,
    index: Int?,
): List<Short> {
    // The list is copied, so baseBytes is left untouched. Byte 1 always receives the option.
    // Option 1 needs at least four entries and the other options at least two, or the index
    // assignment throws.
    val bytes = baseBytes.toMutableList()
    when (option) {
        0 -> {
            bytes[1] = 0
        }
        1 -> {
            // Only option 1 uses the index; options 0 and 2 ignore it even when it is given.
            if (index == null) throw Exception("The index must be provided for mode/option 1")
            // The index is padded to a four-character string and decoded into two values. Element
            // 1 goes into byte 2 and element 0 into byte 3, so the two are written in reverse
            // order.
            val indexHex = index.toHex().padStart(4, '0')
            val uIntIndexList = indexHex.decodeHex().map { it.toInt() }
            bytes[1] = 1
            bytes[2] = uIntIndexList[1].toShort()
            bytes[3] = uIntIndexList[0].toShort()
        }
        2 -> {
            bytes[1] = 2
        }
        else -> throw Exception("Unexpected params, option:$option, index:$index")
    }
    return bytes
}

/**
 * Holds only for a non-empty list whose first value equals the command id; an empty list gives
 * false.
 */
fun isValidSleepRawData(
    data: List<Short>,
    commandIdByte: Short,
) = data.isNotEmpty() && data.first() == commandIdByte

/**
 * The end marker is exactly two values, the command id followed by 0xFF; any longer response does
 * not match.
 */
fun isEndOfTempo4Data(
    commandIdByte: Short,
    response: List<Short>,
) = (response.size == 2 && response[0] == commandIdByte && response[1] == 0xFF.toShort())

fun isEndOfTempo4CommandResponses(
    commandIdByte: Short,
    lastResponse: ShortArray,
): Boolean {
    // Only the final two values are checked, so a terminator at the tail of a longer array still
    // counts. The array must have at least two entries.
    val startIndex = lastResponse.size - 2
    return lastResponse[startIndex] == commandIdByte && lastResponse[startIndex + 1] == 0xFF.toShort()
}

fun isPastDaysDataCompletelyReceived(
    daysToSync: Int,
    serverNow: Date,
    receivedReadings: List<ITimeSeriesData>,
): Boolean {
    // The range counts as fully received once any reading is older than serverNow shifted back by
    // daysToSync. An empty list gives false.
    val targetRangeStart = serverNow.offsetDate(-daysToSync)
    return receivedReadings.any {
        it.datetime.before(targetRangeStart)
    }
}

fun isPastDaysSleepDataCompletelyReceived(
    daysToSync: Int,
    serverNow: Date,
    receivedReadings: List<SleepRecord>,
): Boolean {
    // This is the same rule for sleep records, with the cutoff built by addDays.
    val targetRangeStart = serverNow.addDays(-daysToSync)
    return receivedReadings.any {
        it.datetime.before(targetRangeStart)
    }
}

fun filterOutItemsBeforeDaysToSync(
    daysToSync: Int,
    serverNow: Date,
    receivedReadings: List<SleepRecord>,
): List<SleepRecord> {
    val targetRangeStart = serverNow.addDays(-daysToSync)
    getLogger()?.info("", "Filter out any items before ${targetRangeStart.format("yyyy-MM-dd'T'HH:mm:ssZ")}")
    // A record exactly at the cutoff is kept; only strictly earlier ones are dropped.
    return receivedReadings.filter { !it.datetime.before(targetRangeStart) }.also {
        getLogger()?.longInfo("", "Raw past $daysToSync-days sleep-records: (${it.size}): $it")
    }
}

/**
 * Samples the records 5 mins apart by rounding each record's time up to 5 mins;
 * the latest record within a slot wins.
 */
fun sampling5MinsApartTempo4SleepRecords(original: List<SleepRecord>): List<SleepRecord> {
    if (original.isEmpty()) {
        return original
    }
    // Sorting ascending first lets later records overwrite earlier ones in the same slot. For
    // example, records at 10:01 and 10:04 both round up to 10:05, and the stage from 10:04 is
    // kept.
    val ascendingOrderedItems = original.sortedBy { it.datetime }
    val result = linkedMapOf<Date, SleepRecord>()
    ascendingOrderedItems.forEach { i ->
        val recordTime = roundUpTo5Mins(i.datetime)
        val newRecord = SleepRecord(recordTime, i.sleepStageCategory)
        result[recordTime] = newRecord
    }
    // The result is sorted again by slot time, so the output is ascending whatever order the input
    // had.
    return result.map { it.value }.sortedBy { it.datetime }
}

fun <TParams : PPHBleCommandParams, TData> getPastDaysTempo4CommandData(
    gatt: PPHBleGattTransceiver,
    getLatestSegmentCommand: PPHBleCommandV3<TParams, GetDataResponse<List<TData>>>,
    getNextSegmentCommand: PPHBleCommandV3<TParams, GetDataResponse<List<TData>>>,
    isDataCompletelyReceived: (List<GetDataResponse<List<TData>>?>) -> Boolean,
    complete: (PPHTrackerError?, List<GetDataResponse<List<TData>>?>) -> Unit,
) {
    // If the first request fails, complete gets the error together with that single response, and
    // no further segments are fetched.
    gatt.executeCommand(getLatestSegmentCommand) { res, err ->
        if (err != null) {
            complete(err, listOf(res))
        } else {
            if (isDataCompletelyReceived(listOf(res))) {
                complete(null, listOf(res))
            } else {
                // Execute the get next segment command recursively for the remaining ranges
                val terminationCondition = { accResultsSet: LinkedHashSet<Triple<String, GetDataResponse<List<TData>>?, PPHTrackerError?>>, response: GetDataResponse<List<TData>>? ->
                    // Terminate the next segment fetching for any of the following conditions:
                    // Last response is empty / error response
                    // OR data range is already completely received.
                    (response?.data?.size ?: 0) == 0 || isDataCompletelyReceived(accResultsSet.map { it.second })
                }

                // The seed set already holds the first response under the latest-segment command's
                // instanceKey, so the termination check judges completeness over all accumulated
                // data. On this path complete always gets a null error, and only the responses
                // from the triples are passed on.
                gatt.executeCommandRecursively(
                    getNextSegmentCommand,
                    terminationCondition,
                    linkedSetOf(Triple("${getLatestSegmentCommand.instanceKey}", res, err)),
                ) { innerAccResultsSet ->
                    complete(null, innerAccResultsSet.map { it.second })
                }
            }
        }
    }
}

/**
 * Picks out and parses the past days' sleep sessions from the 5-mins apart records,
 * drops sessions shorter than 2 hours, reverses their order and applies the delta logic.
 */
fun parseTempo4PastDaysSleepSessions(
    received5MinsApartItems: List<SleepRecord>,
    resultDaysToSync: Int,
    serverNow: Date,
    registeredAt: Date,
    lastSyncedAt: Date?,
): List<SleepSession> = pickOutRawSleepSessionDataSets(
        filterOutItemsBeforeDaysToSync(resultDaysToSync, serverNow, received5MinsApartItems)
)
    .map { RawSleepSession(fillNoDataRangeWithUnknown(it.items)) }
    .filterOutSleepSessionsLessThan2Hrs()
    .map { parseSleepSession(it) }
    .reversed()
    .let { PPHDeltaLogicUtil().applySleepSessionsDeltaLogicIfNeeded(it, serverNow, registeredAt, lastSyncedAt) }
