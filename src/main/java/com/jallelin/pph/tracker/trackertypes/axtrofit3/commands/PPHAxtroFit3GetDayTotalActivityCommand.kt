/*
 * Fetches the activity totals for one day, chosen by dayIndex, and parses them into
 * DayTotalActivityData. buildRequest copies the base bytes for command 0x07, puts the day index in
 * byte 1 and passes them to appendCrcByte. A single reply completes the exchange, and
 * handleResponse routes it by its first byte to parseResponse or to an error.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.models.DayTotalActivityData
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.padStart
import com.jallelin.pph.tracker.utils.toHex
import com.jallelin.pph.tracker.utils.toDate

internal class PPHAxtroFit3GetDayTotalActivityCommand(params: PPHAxtroFit3GetDayTotalActivityCommandParams) : PPHBleCommandV3<PPHAxtroFit3GetDayTotalActivityCommandParams, GetDataResponse<DayTotalActivityData>>(params) {
    override val name = "Get day-total-activity"
    override val commandIdByte = 0x07.toShort()
    override val errorByte = 0x87.toShort()
    override val baseBytes = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        val commandBytes = baseBytes.toMutableList()
        commandBytes[1] = params.dayIndex.toShort()
        return listOf(appendCrcByte(commandBytes))
    }

    override fun responsesCompletelyReceived(dataRequests: List<ShortArray>, dataResponses: List<ShortArray>): Boolean {
        return dataResponses.size == 1
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<DayTotalActivityData> {
        // There is no empty check here, so this relies on responsesCompletelyReceived having seen
        // exactly one frame.
        val response = dataResponses[0]

        return when (response.first()) {
            commandIdByte -> GetDataResponse(parseResponse(response), null)
            errorByte -> GetDataResponse(null, PPHTrackerError.GetDayTotalActivityFailed)
            else -> GetDataResponse(null, PPHTrackerError.Unknown)
        }
    }

    private fun parseResponse(response: ShortArray): DayTotalActivityData? {
        val dayIndex = response[1]
        val dateString = "20" + response[2].padStart() + "-" + response[3].padStart() + "-" + response[4].padStart()

        // An unparseable date makes the data null while the error also stays null, so callers get
        // an empty success rather than a failure.
        if (dateString.toDate("yyyy-MM-dd") == null) {
            return null
        }
        // Multi-byte counters are big-endian: the toHex strings are joined and read as base 16.
        // When each toHex yields two digits, bytes 0x01 0x86 0xA0 give "0186A0", which is 100000
        // steps.
        val steps =
            (response[5].toHex() + response[6].toHex() + response[7].toHex()).toInt(16)
        val calories = (response[8].toHex() + response[9].toHex()).toInt(16)
        val distance =
            (response[10].toHex() + response[11].toHex() + response[12].toHex()).toInt(16)
        // Bytes 13 and 14 (followed bed time, followed awake time) have no field in DayTotalActivityData.

        return DayTotalActivityData(
            dayIndex.toInt(), dateString, steps, calories = calories, distance = distance, totalPercentageCompletion = null
        )
    }
}
