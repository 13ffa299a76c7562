/*
 * Reads one day's heart-rate and step samples, which the tracker returns as a header frame
 * followed by numbered data pages. buildRequest puts the day index into byte 1 of the command 0x91
 * frame. responsesCompletelyReceived reads the entry count from the header to know how many pages
 * to wait for. handleResponse then rejects error frames, orders the pages, slices them into 6-byte
 * samples and timestamps each one against a date derived from params rather than from the reply.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHStepsAndHeartRateData
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.getContentBytes
import com.jallelin.pph.tracker.utils.isAllZeros
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.padStart
import com.jallelin.pph.tracker.utils.toHex
import com.jallelin.pph.tracker.utils.addDays
import com.jallelin.pph.tracker.utils.addMinutes
import com.jallelin.pph.tracker.utils.toDate
import com.jallelin.pph.tracker.utils.toGMT8YYYYMMDDString
import kotlin.math.ceil

internal class PPHAxtroFit3GetHeartRateCommand (params: PPHAxtroFit3GetHeartRateCommandParams) : PPHBleCommandV3<PPHAxtroFit3GetHeartRateCommandParams, GetDataResponse<List<PPHStepsAndHeartRateData>>>(params) {

    override val name = "Get heart rate data"
    override val commandIdByte = 0x91.toShort()
    override val errorByte = 0xC1.toShort()
    override val baseBytes = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        val commandBytes = baseBytes.toMutableList()
        commandBytes[1] = params.dayIndex.toShort()
        return listOf(appendCrcByte(commandBytes))
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean {
        if (dataResponses.isEmpty()) return false
        val firstHeartRateResponse = dataResponses[0]
        // Bytes 6 and 7 of the header hold the sample count, and each page carries three samples.
        // So 7 samples need ceil(7 / 3) = 3 pages and 4 frames in total, while a count of 0
        // completes on the header alone.
        var heartRateCount =
            (firstHeartRateResponse[6].toHex() + firstHeartRateResponse[7].toHex()).toInt(16)
        val pageCount = ceil(heartRateCount / 3.0).toInt()
        return dataResponses.size == pageCount + 1
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<List<PPHStepsAndHeartRateData>> {
        val firstResponse = dataResponses[0]

        // A bare error frame yields GetHearRateFailed. isInvalidErrorResponse then catches an
        // error byte with non-zero content, or a first byte that is neither command nor error;
        // both are reported as Unknown.
        if (isErrorResponse(firstResponse, errorByte, 0)) {
            return GetDataResponse(emptyList(), PPHTrackerError.GetHearRateFailed)
        } else if (isInvalidErrorResponse(firstResponse)) {
            return GetDataResponse(emptyList(), PPHTrackerError.Unknown)
        }

        return parseResponse(dataResponses)
    }

    private fun parseResponse(dataResponses: List<ShortArray>): GetDataResponse<List<PPHStepsAndHeartRateData>> {
        val firstResponse = dataResponses[0]
        val date = getValidDate(firstResponse)
        val totalEntries =
            (firstResponse[6].toHex() + firstResponse[7].toHex()).toInt(16)
        // Pages are sorted by byte 1 so arrival order does not matter. Bytes 2 to 19 of each page
        // give three 6-byte samples, and take(totalEntries) drops the unused slots of the last
        // page, so 7 entries keep 7 of 9 slots.
        val heartRateData = dataResponses
            .drop(1)
            .asSequence()
            .sortedBy { it[1] }
            .flatMap {
                it.drop(2).take(18).chunked(6)
            }
            .take(totalEntries)
            .mapNotNull { parseHeartRateDataSet(it, date) }
            .toList()

        return GetDataResponse(heartRateData, null)
    }

    private fun getValidDate(firstResponse: ShortArray): String {
        val year = "20${firstResponse[3]}".toInt()
        val month = firstResponse[4]
        val day = firstResponse[5]

        val responseDateString = "$year-${month.toInt().padStart()}-${day.toInt().padStart()}"
        val dateCalculatedFromIndex =
            params.serverNow.addDays(-params.dayIndex).toGMT8YYYYMMDDString()

        // The reply's own date is only compared and logged; the date from serverNow minus
        // dayIndex, formatted by toGMT8YYYYMMDDString, is always returned.
        if (dateCalculatedFromIndex != responseDateString) {
            logger?.warning(
                this.javaClass.name,
                "Incorrect date $responseDateString received for GetHeartRateCommand for day-index ${params.dayIndex}. So using date $dateCalculatedFromIndex calculated by index"
            )
        }

        return dateCalculatedFromIndex
    }

    private fun parseHeartRateDataSet(dataSet: List<Short>, dateString: String): PPHStepsAndHeartRateData? {
        // A page shorter than 20 bytes leaves a short last chunk, which is dropped here with a log
        // instead of failing the whole result.
        if (dataSet.count() != 6) {
            logger?.error(
                "",
                "Unexpected response data, expecting 6 bytes for each data-set: $dataSet"
            )
            return null
        }

        // Bytes 0 and 1 give the minute of the day; with two-digit hex, 0x02 0x1C reads as 540,
        // nine hours after the date's start, and 1440 itself still passes. Byte 2 is the reading,
        // byte 3 is not read, and bytes 4 and 5 are steps.
        val minutesOfDay =
            (dataSet[0].toHex() + dataSet[1].toHex()).toInt(16)

        if (minutesOfDay > 1440) {
            logger?.error(
                "",
                "Minutes of the day are greater than 1440 is not allowed. $dataSet"
            )
            return null
        }

        val reading = dataSet[2]
        val steps =
            (dataSet[4].toHex() + dataSet[5].toHex()).toInt(16)

        val totalMinute = dateString.toDate("yyyy-MM-dd")?.addMinutes(minutesOfDay)

        if (totalMinute == null) {
            logger?.error("", "Unexpected date received in parseHeartRateDataSet: $dateString")
            return null
        }

        return PPHStepsAndHeartRateData(totalMinute, reading.toInt(), steps)
    }

    private fun isInvalidErrorResponse(response: ShortArray): Boolean {
        return (response.first() == errorByte && !getContentBytes(response).isAllZeros())
                || (response.first() != commandIdByte && response.first() != errorByte)
    }

}
