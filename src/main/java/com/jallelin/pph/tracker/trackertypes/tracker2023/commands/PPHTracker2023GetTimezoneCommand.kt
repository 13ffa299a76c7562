/*
 * Asks the tracker for its offset from GMT and returns it as signed fractional hours. One reply
 * packet completes the exchange. handleResponse tests it for an error before validity, and
 * parseResponse builds the offset from a sign byte plus an hours and minutes pair.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse2

class PPHTracker2023GetTimezoneCommand : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<Double>>(
    PPHBleCommandParams()
) {
    override val name = "PPHTracker2023GetTimeCommand(Offset-hours-to-GMT)"
    override val commandIdByte: Short = 0x51
    override val errorByte: Short = 0x51
    override val baseBytes = generateBaseByte(commandIdByte)

    override fun buildRequest() = listOf(baseBytes.appendCrcByte())

    override fun responsesCompletelyReceived(dataRequests: List<ShortArray>, dataResponses: List<ShortArray>) =
        dataResponses.size == 1

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<Double> {
        val response = dataResponses[0]
        return when {
            response.isErrorResponse(errorByte) -> GetDataResponse(null, PPHTrackerError.GetTimezoneFailed)
            response.isValidResponse2(commandIdByte) -> GetDataResponse(parseResponse(response), null)
            else -> GetDataResponse(null, PPHTrackerError.Unknown)
        }
    }

    private fun parseResponse(response: ShortArray): Double {
        // Only a sign byte of exactly 1 means a positive offset; any other value, including 0,
        // makes the offset negative.
        val sign = if (response[1] == 1.toShort()) 1 else -1
        // Hours and minutes are first merged into minutes, so bytes 5 and 30 give 330 minutes,
        // which is 5.5 hours.
        val minutes = response[2] * 60 + response[3]
        val hours = minutes / 60.0

        return hours * sign
    }
}
