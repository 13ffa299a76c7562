/*
 * Builds the single request that sends an hour offset to an AxtroFit3 tracker, then reads back its
 * one reply. buildRequest checks the offset and encodes it to three bytes. It writes those bytes
 * over positions 1 to 3 of a copy of baseBytes, then appends the closing byte. If any step fails,
 * buildRequest returns an empty request list. Once exactly one reply has arrived, handleResponse
 * maps it to success, SetTimezoneFailed or Unknown.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SendCommandResponse
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.encodeTimezoneOffsetTo3Bytes
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.getContentBytes
import com.jallelin.pph.tracker.utils.isAllZeros
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse

class PPHAxtroFit3SetTimezoneCommand(
    params: PPHAxtroFit3SetTimezoneCommandParams
) : PPHBleCommandV3<PPHAxtroFit3SetTimezoneCommandParams, SendCommandResponse>(params) {
    override val name: String = "Set Timezone (Offset-hours-to-SG)"
    override val commandIdByte: Short = 0x50
    override val baseBytes: List<Short> = generateBaseByte(commandIdByte)
    override val errorByte: Short = commandIdByte

    override fun buildRequest(): List<ShortArray> {
        // The offset to SG time must lie within -20 ~ +6 hours
        if (params.timezoneOffsetHoursToSG > 6 || params.timezoneOffsetHoursToSG < -20) {
            logger?.error("", "The timezoneOffset must be in range -20 ~ +6, but it's ${params.timezoneOffsetHoursToSG}")
            return listOf()
        }

        logger?.info("", "Set-timezone (Offset-hours-to-SG) to: ${params.timezoneOffsetHoursToSG}")

        // Working on a copy leaves the baseBytes list unchanged for later builds.
        val command = baseBytes.toMutableList()
        val timezoneBytes = encodeTimezoneOffsetTo3Bytes(params.timezoneOffsetHoursToSG) ?: run {
            logger?.info("", "Invalid timezone-offset-hours: ${params.timezoneOffsetHoursToSG}")
            return listOf()
        }

        command[1] = timezoneBytes[0]
        command[2] = timezoneBytes[1]
        command[3] = timezoneBytes[2]

        return listOf(command.appendCrcByte())
    }

    override fun responsesCompletelyReceived(dataRequests: List<ShortArray>, dataResponses: List<ShortArray>): Boolean {
        return dataResponses.count() == 1
    }

    override fun handleResponse(dataResponses: List<ShortArray>): SendCommandResponse {
        // Success needs a reply that is valid for commandIdByte and whose content bytes are all
        // zero. Because errorByte equals commandIdByte, the error check with 0xFF runs only after
        // that test fails.
        val dataResponse = dataResponses[0]
        return if (dataResponse.isValidResponse(commandIdByte) && dataResponse.getContentBytes().isAllZeros()) {
            SendCommandResponse(error = null)
        } else if (dataResponse.isErrorResponse(errorByte, 0xFF)) {
            SendCommandResponse(error = PPHTrackerError.SetTimezoneFailed)
        } else {
            SendCommandResponse(PPHTrackerError.Unknown)
        }
    }
}
