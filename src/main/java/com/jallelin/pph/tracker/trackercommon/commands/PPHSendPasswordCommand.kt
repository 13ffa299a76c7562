/*
 * Sends a hex-encoded password to the tracker over BLE and reports whether it was accepted. The
 * request is the decoded password bytes followed by a CRC. Exactly one reply frame is expected,
 * and it is judged by its first byte and by whether its inner bytes are zero.
 */
package com.jallelin.pph.tracker.trackercommon.commands

import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SendCommandResponse
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.decodeHex
import com.jallelin.pph.tracker.utils.generateBaseByte

class PPHSendPasswordCommand(params: PPHSendPasswordCommandParams) :
    PPHBleCommandV3<PPHSendPasswordCommandParams, SendCommandResponse>(params) {
    override val name: String = "Send Password"
    override val commandIdByte: Short = 0x3C
    override val errorByte: Short = 0x81
    override val baseBytes: List<Short> = generateBaseByte(commandIdByte)
    override val shouldMaskRequests: Boolean = true

    override fun buildRequest(): List<ShortArray> {
        // The frame is made only of the decoded password bytes plus a CRC; baseBytes is not part
        // of it.
        val passwordBytes = params.passwordInHex.decodeHex().toList()
        return listOf(appendCrcByte(passwordBytes))
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean {
        return dataResponses.size == 1
    }

    override fun handleResponse(dataResponses: List<ShortArray>): SendCommandResponse {
        val dataResponse = dataResponses[0]
        // second byte to second last byte are command data
        val commandData = dataResponse.toList().drop(1).dropLast(1)
        return when {
            // Success needs both the command id first and all-zero inner bytes; the error byte
            // with zero inner bytes means a rejected password, and any other reply is Unknown.
            dataResponse.first() == commandIdByte && commandData.all { byte -> byte.toInt() == 0 } ->
                SendCommandResponse(null)

            dataResponse.first() == errorByte && commandData.all { byte -> byte.toInt() == 0 } ->
                SendCommandResponse(PPHTrackerError.SendPasswordFailed)

            else -> SendCommandResponse(PPHTrackerError.Unknown)
        }
    }
}
