/*
 * Sets the tracker's clock from a Unix timestamp in seconds held in params.date. buildRequest
 * encodes the timestamp into bytes 1-6 of one packet and appends the CRC. It produces no packet
 * when the timestamp is below BASE_UNIX_TIMESTAMP. A single reply completes the exchange, and
 * handleResponse treats it as success only when it carries the command id and all-zero content.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SendCommandResponse
import com.jallelin.pph.tracker.utils.BASE_UNIX_TIMESTAMP
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.encodeDate
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.getContentBytes
import com.jallelin.pph.tracker.utils.isAllZeros
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse

import java.util.Date

class PPHAxtroFit3SetTimeCommand(params: PPHAxtroFit3SetTimeCommandParams): PPHBleCommandV3<PPHAxtroFit3SetTimeCommandParams, SendCommandResponse>(params)  {
    override val name = "Set Time"
    override val commandIdByte = 0x01.toShort()
    override val errorByte: Short = 0x81
    override val baseBytes = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        val timestampInSeconds = params.date

        // Timestamps earlier than BASE_UNIX_TIMESTAMP produce an empty request list, so no request
        // packet is built for them.
        if(timestampInSeconds < BASE_UNIX_TIMESTAMP){
            return emptyList()
        }

        logger?.info("", "Set-time to: $timestampInSeconds")

        // Seconds are multiplied by 1000 for Date; the first six values of encodeDate's result
        // then fill bytes 1-6 in order.
        val encodedDate = encodeDate(Date(timestampInSeconds.toLong() * 1000))

        val returnPacket = mutableListOf<Short>()
        returnPacket.addAll(baseBytes)
        returnPacket[1] = encodedDate[0]
        returnPacket[2] = encodedDate[1]
        returnPacket[3] = encodedDate[2]
        returnPacket[4] = encodedDate[3]
        returnPacket[5] = encodedDate[4]
        returnPacket[6] = encodedDate[5]

        return listOf(returnPacket.appendCrcByte())
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean {
        return dataResponses.size == 1
    }

    override fun handleResponse(dataResponses: List<ShortArray>): SendCommandResponse {
        val firstResponse = dataResponses[0]
        // A reply with the command id but any nonzero content byte falls through to the error
        // check and, unless it matches the error form, is reported as Unknown.
        if(firstResponse.isValidResponse(commandIdByte) && firstResponse.getContentBytes().isAllZeros()) {
            return SendCommandResponse(null)
        } else if (firstResponse.isErrorResponse(errorByte, 0)) {
            return SendCommandResponse(PPHTrackerError.ParseFailed)
        }
        else {
            return SendCommandResponse(error = PPHTrackerError.Unknown)
        }
    }
}
