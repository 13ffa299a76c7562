/*
 * Fetches one day's per-minute step and heart-rate records from the tracker and turns them into
 * timestamped entries. The day index from params goes into the request. The record count in the
 * first (header) response decides how many payload responses to wait for. Once they are all in,
 * the header is checked, then the payloads are ordered, cut into six-byte records and parsed one
 * by one against the header's date.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHStepsAndHeartRateData
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.ResponseStatus
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.addMinutes
import com.jallelin.pph.tracker.utils.commandExecutionStatusByExpectedErrorCode
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse
import com.jallelin.pph.tracker.utils.parseHexArrayToDateString
import com.jallelin.pph.tracker.utils.parseHexRangeAsInt
import com.jallelin.pph.tracker.utils.toDate
import kotlin.math.ceil

internal class PPHTracker2023GetHeartRateCommand(
    params: PPHTracker2023GetHeartRateCommandParams
) :
    PPHBleCommandV3<PPHTracker2023GetHeartRateCommandParams, GetDataResponse<List<PPHStepsAndHeartRateData>>>(
        params
    ) {

    override val name: String = "PPHTracker2023GetHeartRateCommand"
    override val commandIdByte: Short = 0x91
    override val errorByte: Short = 0xC1
    override val baseBytes: List<Short> = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        // Copied into a new mutable list so that writing the day index leaves the shared baseBytes
        // untouched.
        val base = baseBytes.toMutableList()
        // The second byte carries the requested day index.
        base[1] = params.dayIndex.toShort()
        return listOf(base.appendCrcByte())
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>, dataResponses: List<ShortArray>
    ): Boolean {
        if (dataResponses.isEmpty()) return false
        val firstResponse = dataResponses[0]
        val responseCommandStatus =
            commandExecutionStatusByExpectedErrorCode(firstResponse, commandIdByte, errorByte)
        // A failed or unrecognized header ends the wait at once, so handleResponse sees only that
        // one response.
        if (responseCommandStatus == ResponseStatus.Fail || responseCommandStatus == ResponseStatus.Unrecognized) return true
        // One header response plus one payload for every three records is expected.
        val minutesWithRecords = parseHexRangeAsInt(firstResponse, 6, 8)
        // Example: 7 records gives ceil(7/3.0) = 3 payloads plus the header, so the command counts
        // as complete at exactly 4 responses; 0 records means the header alone completes it.
        val numberOfPayloadsExpectedHere = ceil((minutesWithRecords / 3.0)).toInt() + 1
        return dataResponses.size == numberOfPayloadsExpectedHere
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<List<PPHStepsAndHeartRateData>> {
        val firstDataSet = dataResponses[0]
        return when {
            // The error check, at offset 0, runs before the command check; a header that matches
            // neither is reported as Unknown with an empty list.
            firstDataSet.isErrorResponse(errorByte, 0) ->
                GetDataResponse(emptyList(), PPHTrackerError.GetHearRateFailed)

            firstDataSet.isValidResponse(commandIdByte) ->
                parseResponse(dataResponses)

            else -> GetDataResponse(emptyList(), PPHTrackerError.Unknown)
        }
    }

    private fun parseResponse(dataResponses: List<ShortArray>): GetDataResponse<List<PPHStepsAndHeartRateData>> {
        val firstResp = dataResponses[0]
        // Bytes 3 to 5 of the first response hold the date.
        val (dateString, parseError) = parseHexArrayToDateString(
            firstResp.copyOfRange(3, 6), params.serverNow, params.dayIndex, name
        )
        if (parseError != null) return GetDataResponse(emptyList(), parseError)
        //Numbers of records
        val minutesWithRecords = parseHexRangeAsInt(firstResp, 6, 8)

        val result = ArrayList<PPHStepsAndHeartRateData>()

        // The payloads after the first response are ordered by their second byte.
        val orderedResponses = dataResponses.drop(1).asSequence()
            .sortedBy { it[1] }

        // The first two bytes of each payload are skipped; the next 18 bytes are split into
        // data sets of six bytes each.
        val splitByteArray = orderedResponses.map {
            // A payload shorter than 20 bytes yields a last chunk under six bytes, which
            // parseHeartRateDataSet then rejects.
            it.drop(2).take(18).chunked(6)
        }.flatten()

        // Only the first 'minutesWithRecords' data sets are used.
        val recordDataSets = splitByteArray.take(minutesWithRecords).map {
            it.toShortArray()
        }
        recordDataSets.forEach {
            val dataSet =
                parseHeartRateDataSet(it, dateString!!)
            // Rejected records are skipped, so the result can hold fewer entries than the record
            // count.
            if (dataSet != null) result.add(dataSet)
        }
        return GetDataResponse(result, null)
    }

    private fun parseHeartRateDataSet(
        dataSet: ShortArray,
        dateString: String
    ): PPHStepsAndHeartRateData? {
        if (dataSet.size != 6) {
            logger?.error(
                name, "Unexpected response data, expecting 6 bytes for each data-set: " + dataSet.contentToString()
            )
            return null // This should never happen, just a sanity.
        }
        val minutesOfTheDay = parseHexRangeAsInt(dataSet, 0, 2)
        // A value of exactly 1440 is still accepted; the value is added as minutes to the parsed
        // date.
        if (minutesOfTheDay > 1440) {
            logger?.error(
                name, "Minutes of the day are greater than 1440 is not allowed. " + dataSet.contentToString()
            )
            return null
        }

        val day = toDate(dateString, "yyyy-MM-dd")?.addMinutes(
            minutesOfTheDay
        )
        if (day == null) {
            logger?.error(name, "Unexpected date received in parseHeartRateDataSet: $dateString")
            return null // This should never happen, just a sanity.
        }

        // Steps come from the single byte at index 2; the byte at index 3 is not read.
        val steps = dataSet[2]
        val heartRate = parseHexRangeAsInt(dataSet, 4, 6)

        return PPHStepsAndHeartRateData(day, steps.toInt(), heartRate)
    }
}
