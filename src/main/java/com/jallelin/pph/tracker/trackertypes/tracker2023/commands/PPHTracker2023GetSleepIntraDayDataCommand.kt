/*
 * Requests one day's sleep stages from the tracker and turns the reply packets into SleepRecords
 * five minutes apart. The request is the base frame with params.dayIndex in byte 1, plus a CRC.
 * The exchange ends once the header packet and all the data packets it announces have arrived.
 * handleResponse checks the header, then parseResponse decodes the date, reorders the data packets
 * and splits them into two-byte records.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.ResponseStatus
import com.jallelin.pph.tracker.models.SleepRecord
import com.jallelin.pph.tracker.models.SleepStageCategory
import com.jallelin.pph.tracker.models.SleepType
import com.jallelin.pph.tracker.utils.addDays
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.commandExecutionStatusByAllFFBytes
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isBefore12Noon
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse2
import com.jallelin.pph.tracker.utils.parseHexArrayToDateString
import com.jallelin.pph.tracker.utils.parseHexRangeAsInt
import com.jallelin.pph.tracker.utils.toDate
import java.util.Date

class PPHTracker2023GetSleepIntraDayDataCommand(params: PPHTracker2023GetSleepIntraDayDataCommandParams) :
    PPHBleCommandV3<PPHTracker2023GetSleepIntraDayDataCommandParams, GetDataResponse<List<SleepRecord>>>(params) {
    override val name = "PPHTracker2023GetSleepIntraDayDataCommand"
    override val commandIdByte: Short = 0x44
    override val errorByte: Short = commandIdByte
    override val baseBytes = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        val request = baseBytes.toMutableList().also { it[1] = params.dayIndex.toShort() }
        return listOf(request.appendCrcByte())
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean {
        if (dataResponses.isEmpty()) return false
        // A failed or unrecognised first packet ends the wait at once. Otherwise header byte 2
        // counts the data packets, so a header announcing 3 needs 4 packets in total.
        return when (commandExecutionStatusByAllFFBytes(dataResponses[0], commandIdByte)) {
            ResponseStatus.Fail, ResponseStatus.Unrecognized -> true
            else -> dataResponses.size == dataResponses[0][2] + 1
        }
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<List<SleepRecord>> {
        val firstResponse = dataResponses[0]
        return when {
            firstResponse.isErrorResponse(errorByte) -> GetDataResponse(emptyList(), PPHTrackerError.GetSleepIntraDayFailed)
            firstResponse.isValidResponse2(commandIdByte) -> parseResponse(dataResponses)
            else -> GetDataResponse(emptyList(), PPHTrackerError.Unknown)
        }
    }

    private fun parseResponse(data: List<ShortArray>): GetDataResponse<List<SleepRecord>> {
        val firstRaw = data[0]
        // Before noon, the previous day is used as the reference date that, together with
        // dayIndex, resolves the header's date bytes.
        val sleepDate = if (isBefore12Noon(params.serverNow)) params.serverNow.addDays(-1) else params.serverNow
        val (dateYYYYMMDD, errorGettingDate) =
            parseHexArrayToDateString(firstRaw.copyOfRange(3, 6), sleepDate, params.dayIndex, name)
        if (errorGettingDate != null) return GetDataResponse(emptyList(), errorGettingDate)

        // A header with no data packets after it is an empty success, not an error.
        if (data.size == 1) return GetDataResponse(emptyList(), null)
        val recordsSize = firstRaw.parseHexRangeAsInt(6, 8)
        // Packets are sorted by byte 1, so arrival order does not matter. Bytes 2 to 13 of each
        // packet give six two-byte records, and the flat list is cut to recordsSize. For example,
        // 8 records spread over two packets keeps 8 of the 12 pairs.
        val records = data.asSequence()
            .drop(1)
            .sortedBy { it[1] }
            .map { it.drop(2).take(12).chunked(2) }.flatten()
            .take(recordsSize)
            .map { it.toShortArray() }
            .toList()
        return GetDataResponse(records.mapIndexed { index, ints -> parseSleepRecord(ints, index, dateYYYYMMDD!!) }, null)
    }

    private fun parseSleepRecord(dataBytes: ShortArray, index: Int, date: String): SleepRecord {
        // Index 0 is 12:00 on the decoded date and each index adds 5 minutes, so index 3 is 12:15.
        // Byte 0 is parsed as the SleepType, and byte 1 is passed with it to
        // SleepStageCategory.parse.
        val startOfDay = "${date}T12:00:00".toDate()!!
        return SleepRecord(
            datetime = Date(startOfDay.time + index.toLong() * 5 * 60 * 1000),
            sleepStageCategory = SleepStageCategory.parse(SleepType.parse(dataBytes[0].toInt()), dataBytes[1].toInt())
        )
    }
}
