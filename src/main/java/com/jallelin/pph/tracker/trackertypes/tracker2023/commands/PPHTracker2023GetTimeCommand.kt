/*
 * Reads the tracker's clock with a single-frame request and returns it as a text timestamp.
 * handleResponse expects exactly one packet and tests it for a valid reply before an error reply.
 * parseResponse then joins bytes 1 to 6 as year, month, day, hour, minute and second.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isErrorResponse2
import com.jallelin.pph.tracker.utils.isValidResponse
import com.jallelin.pph.tracker.utils.toHexString

class PPHTracker2023GetTimeCommand : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<String>>(PPHBleCommandParams()) {
    override val name = "PPHTracker2023GetTimeCommand"
    override val commandIdByte: Short = 0x41
    override val errorByte: Short = 0xC1
    override val baseBytes = generateBaseByte(commandIdByte)

    override fun buildRequest() = listOf(baseBytes.appendCrcByte())

    /**
     * The reply is a single packet, so the first packet completes the exchange.
     */
    override fun responsesCompletelyReceived(dataRequests: List<ShortArray>, dataResponses: List<ShortArray>) =
        dataResponses.size == 1

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<String> {
        val response = dataResponses[0]
        return when {
            response.isValidResponse(commandIdByte) -> GetDataResponse(parseResponse(response), null)
            response.isErrorResponse2(errorByte) -> GetDataResponse(null, PPHTrackerError.GetTimeFailed)
            else -> GetDataResponse(null, PPHTrackerError.Unknown)
        }
    }

    private fun parseResponse(response: ShortArray): String {
        // Each byte's hex text is used directly as the decimal digits, so a month byte 0x12 gives
        // "12". The year byte gets a "20" prefix.
        return "20${response[1].toHexString()}-" + //year
               "${response[2].toHexString()}-" + //month
               "${response[3].toHexString()}" + //day
               "T" +
               "${response[4].toHexString()}:" + //hour
               "${response[5].toHexString()}:" + //minutes
               response[6].toHexString() //seconds
    }
}
