/*
 * Sets the tracker's clock from a Unix timestamp in seconds. buildRequest returns no frames for
 * timestamps older than BASE_UNIX_TIMESTAMP. Otherwise it encodes the instant with encodeDate,
 * writes its six fields through toBcdBytes into bytes 1 to 6 of the base frame, and appends a CRC.
 * A single reply packet is then classed as success, a set-time error or unknown; the last two are
 * logged.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SendCommandResponse
import com.jallelin.pph.tracker.utils.BASE_UNIX_TIMESTAMP
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.encodeDate
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse
import com.jallelin.pph.tracker.utils.toBcdBytes
import com.jallelin.pph.tracker.utils.toHexString
import java.util.Date

class PPHTracker2023SetTimeCommand(params: PPHTracker2023SetTimeCommandParams) : PPHBleCommandV3<PPHTracker2023SetTimeCommandParams, SendCommandResponse>(params) {
    override val name = "PPHTracker2023SetTimeCommand"
    override val commandIdByte: Short = 0x01
    override val errorByte: Short = 0x81
    override val baseBytes = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        // The return inside also leaves buildRequest itself because also is inline. The seconds
        // are widened to Long before the multiplication by 1000, so the millisecond value cannot
        // overflow an Int.
        val timestampInMillis = params.timestampInSeconds.toLong()
            .also {
                // if the timestamp is before 2019-09-01, abort this api call
                if (it < BASE_UNIX_TIMESTAMP) return emptyList()
                logger?.info(name, "Set-time to: $it")
            } * 1000
        val dateInApi = encodeDate(Date(timestampInMillis))

        val request = baseBytes.toMutableList().also {
            it[1] = dateInApi[0].toBcdBytes()
            it[2] = dateInApi[1].toBcdBytes()
            it[3] = dateInApi[2].toBcdBytes()
            it[4] = dateInApi[3].toBcdBytes()
            it[5] = dateInApi[4].toBcdBytes()
            it[6] = dateInApi[5].toBcdBytes()
        }
        return listOf(request.appendCrcByte())
    }

    override fun responsesCompletelyReceived(dataRequests: List<ShortArray>, dataResponses: List<ShortArray>) =
        dataResponses.size == 1

    override fun handleResponse(dataResponses: List<ShortArray>): SendCommandResponse {
        val response = dataResponses[0]
        return when {
            response.isValidResponse(commandIdByte) -> {
                SendCommandResponse(null)
            }
            response.isErrorResponse(errorByte, 0) -> {
                // The raw packet is logged as comma-separated hex, so a rejected reply can be
                // inspected.
                logger?.error(name, "Error in set time: ${response.toHexString(separator = ",")}")
                SendCommandResponse(PPHTrackerError.SetTimeFailed)
            }
            else -> {
                logger?.error(name, "Unknown response for set time: ${response.toHexString(separator = ",")}")
                SendCommandResponse(PPHTrackerError.Unknown)
            }
        }
    }
}
