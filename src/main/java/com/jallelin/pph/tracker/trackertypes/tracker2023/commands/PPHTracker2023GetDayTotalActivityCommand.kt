/*
 * Defines the tracker 2023 request for one day's activity totals: a single frame built from
 * command id 0x07, with the requested day index written into it and a CRC appended, answered by
 * one reply. The reply is checked against error byte 0x87 and then against the command id. A valid
 * reply is decoded into a DayTotalActivityData whose date is resolved against the server's current
 * time.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

import com.jallelin.pph.tracker.models.DayTotalActivityData
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse
import com.jallelin.pph.tracker.utils.parseHexArrayToDateString
import com.jallelin.pph.tracker.utils.parseHexRangeAsInt

class PPHTracker2023GetDayTotalActivityCommand(params: PPHTracker2023GetDayTotalActivityCommandParams) : PPHBleCommandV3<PPHTracker2023GetDayTotalActivityCommandParams, GetDataResponse<DayTotalActivityData>>(params) {
    override val name = "PPHTracker2023GetDayTotalActivityCommand"
    override val commandIdByte: Short = 0x07
    override val errorByte: Short = 0x87
    override val baseBytes = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        val mutableBaseBytes = baseBytes.toMutableList()
        // Entry 1 of the base bytes is overwritten with the day index before the CRC is computed,
        // so dayIndex 3 puts 3 there. The value is narrowed with toShort.
        mutableBaseBytes[1] = params.dayIndex.toShort()
        return listOf(appendCrcByte(mutableBaseBytes))
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ) = dataResponses.size == 1

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<DayTotalActivityData> {
        val response = dataResponses[0]
        return when {
            isErrorResponse(response, errorByte, 0) -> GetDataResponse(null, PPHTrackerError.GetDayTotalActivityFailed)
            isValidResponse(response, commandIdByte) -> parseResponse(response)
            else -> GetDataResponse(null, PPHTrackerError.Unknown)
        }
    }

    /**
     * Reads index at 1, date from 2 until 5, steps from 5 until 8, calories from 8 until 10,
     * distance from 10 until 13; the periods at 13 and 14 have no field in DayTotalActivityData.
     */
    private fun parseResponse(response: ShortArray): GetDataResponse<DayTotalActivityData> {
        // The index stored in the result comes from the reply, not from params.dayIndex.
        val index = response[1]
        val parsedDate = parseHexArrayToDateString(response.copyOfRange(2, 5), params.serverNow, params.dayIndex, name)
        // A date-parsing error ends parsing here, so the !! below assumes that no error means a
        // date string was returned.
        parsedDate.second?.let {
            return GetDataResponse(null, it)
        }
        // Steps take three entries, calories two and distance three, and each range is read as one
        // integer by parseHexRangeAsInt.
        val steps = parseHexRangeAsInt(response, 5, 8)
        val calories = parseHexRangeAsInt(response, 8, 10)
        val distance = parseHexRangeAsInt(response, 10, 13)

        return GetDataResponse(
            DayTotalActivityData(
                index.toInt(),
                parsedDate.first!!,
                steps,
                calories = calories,
                distance = distance,
                totalPercentageCompletion = null,
            ),
            null
        )
    }
}
