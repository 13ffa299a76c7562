/*
 * Sends one AxtroFit3 request that switches automatic sleep tracking on or off, then interprets
 * the single reply. buildRequest fills positions 1 and 2 of a copy of baseBytes and appends the
 * closing byte. The command counts as complete once exactly one reply is held, and then
 * handleResponse runs.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SendCommandResponse
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isValidResponse

class PPHAxtroFit3SetTrackerParametersCommand(
    params: PPHAxtroFit3SetTrackerParametersCommandParams,
) : PPHBleCommandV3<PPHAxtroFit3SetTrackerParametersCommandParams, SendCommandResponse>(params) {
    override val name: String = "Set tracker parameters"
    override val commandIdByte: Short = 0x80
    override val baseBytes: List<Short> = generateBaseByte(commandIdByte)
    override val errorByte: Short = 0xC8

    override fun buildRequest(): List<ShortArray> {
        val body = baseBytes.toMutableList()

        // 0x01 when auto sleep tracking is on, 0x02 when it is off
        body[1] = if (params.autoSleepTracking) 0x01 else 0x02
        // Position 2 is set to 0x02 whatever autoSleepTracking holds.
        body[2] = 0x02

        return listOf(body.appendCrcByte())
    }

    override fun responsesCompletelyReceived(dataRequests: List<ShortArray>, dataResponses: List<ShortArray>): Boolean {
        return dataResponses.count() == 1
    }

    override fun handleResponse(dataResponses: List<ShortArray>): SendCommandResponse {
        // This relies on responsesCompletelyReceived having counted exactly one reply. A reply
        // valid for commandIdByte is success. Otherwise a first byte of 0xC8 maps to ParseFailed,
        // and anything else maps to Unknown.
        val dataResponse = dataResponses[0]
        return if (dataResponse.isValidResponse(commandIdByte)) {
            SendCommandResponse(error = null)
        } else if (dataResponse.first() == errorByte) {
            SendCommandResponse(error = PPHTrackerError.ParseFailed)
        } else {
            SendCommandResponse(PPHTrackerError.Unknown)
        }
    }
}
