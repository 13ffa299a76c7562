/*
 * Builds the single request that sets the tracker's timezone offset in hours from GMT, and
 * interprets the tracker's one-frame reply. buildRequest checks the offset and writes its three
 * encoded bytes into elements 1 to 3 of a zeroed frame headed by 0x50. It then closes the frame
 * with a CRC. handleResponse runs once responsesCompletelyReceived sees exactly one reply, and
 * maps that reply to success or to a PPHTrackerError.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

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
import com.jallelin.pph.tracker.utils.toHexString

class PPHTracker2023SetTimezoneCommand(
    params: PPHTracker2023SetTimezoneCommandParams
) : PPHBleCommandV3<PPHTracker2023SetTimezoneCommandParams, SendCommandResponse>(params) {
    override val name: String = "PPHTracker2023SetTimezoneCommand"
    override val commandIdByte: Short = 0x50
    /**
     * The error reply starts with the same id, so success and failure differ only in their content
     * bytes.
     */
    override val errorByte: Short = commandIdByte

    override val baseBytes = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        if (params.timezoneOffsetHoursToGMT > 14 || params.timezoneOffsetHoursToGMT < -12) {
            logger?.error(name, "The timezoneOffset must be in range -12 ~ +14, but it's ${params.timezoneOffsetHoursToGMT}")
            // An out-of-range offset produces no frame at all rather than an exception.
            return emptyList()
        }

        logger?.info(name, "Set-timezone (Offset-hours-to-GMT) to: ${params.timezoneOffsetHoursToGMT}")

        val buffer = baseBytes.toMutableList()
        val timezoneOffsetAsBytes = encodeTimezoneOffsetTo3Bytes(params.timezoneOffsetHoursToGMT)
        if (timezoneOffsetAsBytes == null) {
            logger?.error(name, "Invalid timezone-offset-hours: ${params.timezoneOffsetHoursToGMT}")
            return emptyList()
        }
        // Element 0 keeps the command id, and the remaining zeros plus the appended CRC complete
        // the 16-element frame.
        buffer[1] = timezoneOffsetAsBytes[0]
        buffer[2] = timezoneOffsetAsBytes[1]
        buffer[3] = timezoneOffsetAsBytes[2]
        return listOf(buffer.appendCrcByte())
    }

    override fun responsesCompletelyReceived(dataRequests: List<ShortArray>, dataResponses: List<ShortArray>): Boolean {
        return dataResponses.size == 1
    }

    override fun handleResponse(dataResponses: List<ShortArray>): SendCommandResponse {
        val response = dataResponses[0]
        // Success needs every content byte to be zero, and a reply of two or fewer elements has
        // empty content, so it also passes; this test runs before the 0xFF error pattern.
        if (response.isValidResponse(commandIdByte) && response.getContentBytes().isAllZeros()) {
            return SendCommandResponse(null)
        }
        if (response.isErrorResponse(errorByte)) {
            logger?.error(name, "Error in set timezone: ${response.toHexString()}")
            return SendCommandResponse(PPHTrackerError.SetTimezoneFailed)
        } else {
            logger?.error(name, "Unknown response for set timezone: ${response.toHexString()}")
            return SendCommandResponse(PPHTrackerError.Unknown)
        }
    }
}
