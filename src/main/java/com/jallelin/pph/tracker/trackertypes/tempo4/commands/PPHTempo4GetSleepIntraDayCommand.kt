/*
 * Builds a one-packet BLE request for Tempo4 intraday sleep data, decides when the stream of reply
 * packets is complete, and turns the collected packets into sleep records. handleResponse checks
 * the first packet, then parseResponse cuts every packet into 57-value rows, drops end markers and
 * invalid rows, orders rows by their two-byte key and groups them into sleep periods.
 * parseSleepPeriodData checks each period's row numbering, header date-time, bed times and
 * sleep/awake intervals, then uses parseSleepRecords to expand stage nibbles into timestamped
 * records. Rejected periods are dropped, and the records of the remaining periods are concatenated
 * in reversed period order and passed to sampling5MinsApartTempo4SleepRecords.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.longInfo
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTime
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SleepRecord
import com.jallelin.pph.tracker.models.SleepStageCategory
import com.jallelin.pph.tracker.trackertypes.tempo4.getTempo4CommandBytes
import com.jallelin.pph.tracker.trackertypes.tempo4.isEndOfTempo4CommandResponses
import com.jallelin.pph.tracker.trackertypes.tempo4.isEndOfTempo4Data
import com.jallelin.pph.tracker.trackertypes.tempo4.isValidSleepRawData
import com.jallelin.pph.tracker.trackertypes.tempo4.sampling5MinsApartTempo4SleepRecords
import com.jallelin.pph.tracker.utils.addDays
import com.jallelin.pph.tracker.utils.addMinutes
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.format
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.getOvernightDurationMins
import com.jallelin.pph.tracker.utils.isValidResponse
import com.jallelin.pph.tracker.utils.removeTrailingZeros
import com.jallelin.pph.tracker.utils.toDate
import com.jallelin.pph.tracker.utils.toHex
import com.jallelin.pph.tracker.utils.toNibbles
import com.jallelin.pph.tracker.utils.toPPHTime

import java.util.Date

/**
 * Each instance serves a single exchange: params supply the option and index that go into the
 * request, and the response handlers read only the packets passed to them.
 */
internal class PPHTempo4GetSleepIntraDayCommand(
    params: PPHTempo4GetSleepIntraDayCommandParams
) : PPHBleCommandV3<PPHTempo4GetSleepIntraDayCommandParams, GetDataResponse<List<SleepRecord>>>(params)
{
    override val errorByte: Short = 0x0
    override val name: String = "Get Sleep Data"
    override val commandIdByte: Short = 0x44
    override val baseBytes: List<Short> = generateBaseByte(commandIdByte)

    /**
     * Each row has a 5-value header: [1] and [2] form the row key, [3] is the SUM (rows in the
     * period) and [4] is the row number. Payload starts at [5]. A shorter leftover chunk at a
     * packet's end is discarded.
     */
    val SLEEP_DATA_ROW_LENGTH = 57

    /**
     * The request is a single packet: the base bytes extended with the option and index, then a
     * CRC byte.
     */
    override fun buildRequest(): List<ShortArray>
    {
        with(params) {
            return listOf(
                appendCrcByte(getTempo4CommandBytes(baseBytes, option, index))
            )
        }
    }

    /**
     * Needs at least one received packet, because the last packet is inspected.
     */
    override fun responsesCompletelyReceived(dataRequests: List<ShortArray>, dataResponses: List<ShortArray>): Boolean
    {
        return when {
            isEndOfTempo4CommandResponses(commandIdByte, dataResponses.last()) -> true
            // Caps the exchange at 50 packets, even if no end marker has arrived.
            dataResponses.size == 50 -> true
            else -> false
        }
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<List<SleepRecord>>
    {
        // Only the first packet is validated; later packets are trusted to the row filters in
        // parseResponse.
        val parsedValue =
            if (dataResponses[0].isValidResponse(commandIdByte))
            {
                // The parse-error flag is dropped here, so a partially parsed reply still succeeds
                // with whatever records survived.
                val (sleepRecords, _) = parseResponse(dataResponses)
                GetDataResponse<List<SleepRecord>>(sleepRecords, null, null)
            }
            else GetDataResponse<List<SleepRecord>>(null, PPHTrackerError.Unknown)

        return parsedValue
    }

    private fun parseResponse(dataResponses: List<ShortArray>): Pair<List<SleepRecord>, Boolean>
    {
        // The sort key is the hex string of [2] followed by [1] read as one number, so [2]=0x01
        // and [1]=0x02 give 0x0102 = 258.
        val rawSleepPeriodDataList =
            dataResponses
                .asSequence()
                .map { it.toList().chunked(SLEEP_DATA_ROW_LENGTH) }
                .flatten()
                .filter { !isEndOfTempo4Data(commandIdByte, it) }
                .filter { it.size == SLEEP_DATA_ROW_LENGTH && isValidSleepRawData(it, commandIdByte) }
                .sortedBy {
                    (it[2].toHex() + it[1].toHex()).toInt(16)
                }
                // A row whose SUM minus row number is 1 starts a new sleep period; other rows continue the previous one.
                .fold(listOf<RawSleepPeriodData>()) { sleepPeriodData, dataRow ->
                    val rowSum = dataRow[3]
                    // Example with SUM 3: a row numbered 2 gives 3 - 2 = 1 and opens a new group,
                    // while rows 0 and 1 are appended to the group before them. The very first row
                    // always opens a group, whatever its numbers.
                    val rowNo = dataRow[4]

                    sleepPeriodData.lastOrNull()?.let {
                        if (rowSum - rowNo == 1) {
                            sleepPeriodData +
                                    RawSleepPeriodData(
                                        index = sleepPeriodData.size,
                                        count = dataRow[3].toInt(),
                                        dataRows = listOf(dataRow.toShortArray())
                                    )
                        } else {
                            sleepPeriodData.dropLast(1) +
                                    RawSleepPeriodData(
                                        index = it.index,
                                        count = it.count,
                                        dataRows = it.dataRows + dataRow.toShortArray()
                                    )
                        }
                    } ?: sleepPeriodData +
                            RawSleepPeriodData(
                                index = sleepPeriodData.size,
                                count = dataRow[3].toInt(),
                                dataRows = listOf(dataRow.toShortArray())
                            )
                }

        logger?.longInfo("", "rawSleepPeriodDataItems: $rawSleepPeriodDataList")
        val parsedSleepPeriodRecords: List<SleepPeriodData?> =
            rawSleepPeriodDataList.map {
                // A NumberFormatException from the hex-to-number conversions rejects only this
                // period; the other periods are still parsed.
                try {
                    parseSleepPeriodData(it)
                } catch (e: NumberFormatException) {
                    logger?.error("", "Parse sleep data failed, error: $e")

                    null
                }
            }

        // The surviving periods are reversed, so periods with higher row keys come first in the
        // output.
        val validSleepPeriodRecords: List<SleepPeriodData> = parsedSleepPeriodRecords.filterNotNull().reversed()
        // True when any period threw or was rejected with null by parseSleepPeriodData.
        val hasParseError =
            parsedSleepPeriodRecords
                .any { it == null }

        val sleepRecords: List<SleepRecord> =
            validSleepPeriodRecords
                .asSequence()
                .map { it.sleepRecords }
                .flatten()
                .toList()
                .let { sampling5MinsApartTempo4SleepRecords(it) }

        return sleepRecords to hasParseError
    }

    fun parseSleepPeriodData(rawData: RawSleepPeriodData): SleepPeriodData?
    {
        // Rows are ordered by row number so the payload bytes join in sequence.
        val rawDataRows = rawData.dataRows.sortedBy { it[4] }
        val firstDataRow = rawDataRows[0]
        val lastDataRow = rawDataRows.last()

        val count = rawDataRows.size
        val indices = rawDataRows.map { it[4] }

        // Row numbers must be exactly 0 until count. Three rows must be numbered 0, 1, 2; a gap or
        // a duplicate such as 0, 0, 2 rejects the whole period.
        if (indices != (0 until count).map { it.toShort() } )
        {
            logger?.warning("", "Invalid raw-sleep-period. " +
                    "The data-length/row-number is incorrect: $rawData")
            return null
        }

        // The id is "lastKey-firstKey", using the row keys of the highest and lowest numbered
        // rows.
        val id = "${(lastDataRow[2].toHex() + lastDataRow[1].toHex()).toInt(16)}-${(firstDataRow[2].toHex() + firstDataRow[1].toHex()).toInt(16)}"

        val dataBytes =
            rawDataRows
                .mapIndexed { index, dataRow ->
                    val validDataRow = dataRow.drop(5)

                    // Only the final row has its trailing zeros removed before all payloads are
                    // joined.
                    if (index == rawDataRows.size - 1)
                        removeTrailingZeros(validDataRow)
                    else
                        validDataRow
                }
                .flatten()

        // Payload bytes 0–1 hold the length, low byte first. Bytes 2–7 hold year, month, day,
        // hour, minute and second, written as hex digits that are read as decimal text, so 0x15
        // becomes "15".
        val dataLength = (dataBytes[1].toHex() + dataBytes[0].toHex()).toInt(16)
        val datetimeStr = "20${dataBytes[2].toHex()}-${dataBytes[3].toHex()}-${dataBytes[4].toHex()}T${dataBytes[5].toHex()}:${dataBytes[6].toHex()}:${dataBytes[7].toHex()}"
        val datetime = datetimeStr.toDate(dateFormatStr = "yyyy-MM-dd'T'HH:mm:ss")

        if (datetime == null)
        {
            logger?.warning("", "Invalid raw-sleep-period. " +
                    "The 'datetime' is invalid: $rawData")
            return null
        }

        // Bed times use the same hex-as-decimal reading: bytes 8–9 give the lie-on-bed hour and
        // minute, and bytes 10–11 give the get-out-of-bed hour and minute.
        val lieOnBedTime = PPHTime(dataBytes[8].toHex().toInt(), dataBytes[9].toHex().toInt())
        val getOutOfBedTime = PPHTime(dataBytes[10].toHex().toInt(), dataBytes[11].toHex().toInt())

        if (lieOnBedTime == getOutOfBedTime)
        {
            logger?.warning("", "Invalid raw-sleep-period. " +
                    "The lie-on-bed/get-out-of-bed time cannot be the same: $rawData")
            return null
        }

        // Byte 12 holds the transition count. Only an odd count of 3 or more is accepted; any
        // other value goes to the final else branch.
        val sleepAwakeTransitionsCount = dataBytes[12]

        if (sleepAwakeTransitionsCount >= 3 && sleepAwakeTransitionsCount % 2 != 0)
        {
            // Interval data starts at byte 15 and takes 2 bytes per transition after the first.
            // With a count of 5, it ends at 15 + 4 × 2 = 23, giving 8 bytes, which form two 4-byte
            // intervals.
            val sleepAwakeIntervalBytesLength = 15 + (sleepAwakeTransitionsCount - 1) * 2

            if (dataBytes.size < sleepAwakeIntervalBytesLength)
            {
                logger?.warning("", "Invalid raw-sleep-period. " +
                        "dataBytes length does not match sleepAwakeIntervalBytesLength: $dataBytes")
                return null
            }

            val sleepAwakeIntervalRawBytes = dataBytes.subList(15, sleepAwakeIntervalBytesLength)

            val sleepAwakeIntervals =
                sleepAwakeIntervalRawBytes.chunked(4)
                    .mapIndexed { index, rawIntervalBytes ->
                        val sleepAt = PPHTime.from(rawIntervalBytes[0].toHex().toInt(), rawIntervalBytes[1].toHex().toInt())
                        val awakeAt = PPHTime.from(rawIntervalBytes[2].toHex().toInt(), rawIntervalBytes[3].toHex().toInt())

                        if (sleepAt != null && awakeAt != null)
                            // An interval becomes null if either time fails PPHTime.from or no
                            // overnight duration can be computed. One null interval rejects the
                            // whole period below.
                            sleepAt.getOvernightDurationMins(awakeAt)?.let { SleepAwakeInterval(index = index, sleepAt = sleepAt, awakeAt = awakeAt, duration = it) }
                        else
                            null
                    }

            if (sleepAwakeIntervals.filterNotNull().size != sleepAwakeIntervals.size)
            {
                logger?.warning("", "Invalid raw-sleep-period. " +
                        "has invalid sleep-awake-intervals: $sleepAwakeIntervals")
                return null
            }

            if (sleepAwakeIntervals.filterNotNull().isEmpty())
            {
                logger?.warning("", "Invalid raw-sleep-period. " +
                        "all sleepAwakeIntervals are null")
                return null
            }

            // Every byte after the intervals is stage data. Sleep runs from the first interval's
            // sleep time to the last interval's wake time.
            val sleepRecordRawBytes = dataBytes.subList(sleepAwakeIntervalBytesLength, dataBytes.size)
            val sleepStartTime = sleepAwakeIntervals.filterNotNull().first().sleepAt
            val getUpTime = sleepAwakeIntervals.filterNotNull().last().awakeAt
            val parsedSleepRecords = parseSleepRecords(rawBytes = sleepRecordRawBytes, datetime = datetime, sleepStartTime = sleepStartTime, sleepEndTime = getUpTime)

            if (parsedSleepRecords.isNullOrEmpty())
            {
                logger?.warning("", "Invalid raw-sleep-period. " +
                        "sleepRecords is empty: $sleepStartTime - $getUpTime")
                return null
            }

            return SleepPeriodData(
                index = rawData.index,
                indexNumberRange = id,
                dataRowsCount = rawData.count,
                dataBytesCount = dataLength,
                datetime = datetimeStr,
                lieOnBedTime = lieOnBedTime,
                getOutOfBedTime = getOutOfBedTime,
                sleepAwakeTransitionsCount = sleepAwakeTransitionsCount.toInt(),
                sleepAwakeIntervals = sleepAwakeIntervals.filterNotNull(),
                sleepRecordsDataCount = parsedSleepRecords.size,
                sleepRecords = parsedSleepRecords
            )

        } else {

            logger?.warning("", "Invalid raw-sleep-period. " +
                    "The 'SUM' byte cannot be less than 3: $rawData")
            return null

        }
    }

    /**
     * Returns an empty list when no overnight duration exists between start and end.
     */
    private fun parseSleepRecords(datetime: Date, rawBytes: List<Short>, sleepStartTime: PPHTime, sleepEndTime: PPHTime): List<SleepRecord>
    {
        val sleepTypeByteToCategory =
            hashMapOf(
                ("0" to SleepStageCategory.UNKNOWN),
                ("1" to SleepStageCategory.DEEP),
                ("2" to SleepStageCategory.LIGHT),
                ("3" to SleepStageCategory.REM),
                ("4" to SleepStageCategory.SAWAKE),
                ("F" to SleepStageCategory.UNKNOWN)
            )

        // Each byte splits into two nibbles, first nibble then second, and each nibble is one
        // minute's stage.
        val allSleepTypes = rawBytes.map { it.toNibbles() }.fold(listOf<Short>()) { acc, item -> acc + item.first + item.second }
        val overnightDurationMins = sleepStartTime.getOvernightDurationMins(sleepEndTime)

        return overnightDurationMins?.let {
            val firstSleepRecordDate = calculateFirstSleepRecordDate(datetime, sleepStartTime)
            // Minutes 0 through duration are inclusive. A 2-minute span gives 3 timestamps, so a
            // fourth nibble would find no date and be dropped.
            val datesBySleepType = (0..it).map { addMinutes(firstSleepRecordDate, it) }

            allSleepTypes
                .map { sleepTypeByte -> sleepTypeByte.toString(16).uppercase() }
                .mapIndexed { index, sleepTypeHex ->
                    datesBySleepType.getOrNull(index)
                        ?.let {
                            // A nibble is looked up by its uppercase hex digit. 0, F and any digit
                            // missing from the map all become UNKNOWN.
                            SleepRecord(
                                datetime = it,
                                sleepStageCategory = sleepTypeByteToCategory[sleepTypeHex] ?: SleepStageCategory.UNKNOWN
                            )
                        }
                }
                .filterNotNull()

        } ?: arrayListOf()
    }

    /**
     * If the header's time of day is later than the sleep start, the start falls on the next
     * calendar day. For example, a header time of 23:50 with a sleep start of 00:10 moves the date
     * forward by one day; otherwise the header's own date is kept.
     */
    fun calculateFirstSleepRecordDate(sleepDate: Date, sleepStartTime: PPHTime): Date =
        "${ if (sleepDate.toPPHTime().toSeconds() > sleepStartTime.toSeconds() ) sleepDate.addDays(1).format("yyyy-MM-dd") else sleepDate.format("yyyy-MM-dd") }T${sleepStartTime.format()}"
            .toDate("yyyy-MM-dd'T'HH:mm:ss")!!
}
