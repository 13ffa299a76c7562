/*
 * Asks the tracker for its stored time offset and converts it to fractional hours. One reply
 * packet completes the exchange. An error reply is returned as an offset of 0.0 with no error set.
 * A reply starting with the command id is decoded, and anything else yields Unknown.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isErrorResponse

class PPHAxtroFit3GetTimezoneCommand : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<Double>>(PPHBleCommandParams()) {
    override val name = "Get Timezone (Offset-hours-to-SG)"
    override val commandIdByte = 0x51.toShort()
    override val errorByte: Short = commandIdByte
    override val baseBytes = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        return listOf(baseBytes.appendCrcByte())
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean {
        return dataResponses.size == 1
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<Double> {
        val response = dataResponses[0]
        // errorByte equals commandIdByte, so an error reply that also starts with that byte is
        // caught here before the decoding branch.
        return if(response.isErrorResponse(errorByte)){
            GetDataResponse(0.0, null)
        }
        else if(response.first() == commandIdByte) {
            GetDataResponse(parseResponse(response), null)
        } else {
            GetDataResponse(null, PPHTrackerError.Unknown)
        }
    }

    private fun parseResponse(response: ShortArray): Double {
        // Byte 1 is the sign (1 = positive), bytes 2 and 3 are the hours and minutes of the offset
        val sign = if(response[1] == 1.toShort()) 1 else -1
        // Example: bytes 1-3 of 0, 5, 30 give -(5*60+30) = -330 minutes, returned as -5.5; any
        // sign byte other than 1 counts as negative.
        val offsetInMinutes = ((response[2] * 60) + response[3]) * sign
        return offsetInMinutes / 60.0
    }
}
