/*
 * Requests the tracker's battery state with a single frame and turns the one reply into a
 * PPHBatteryStatus or an error. buildRequest passes the base bytes for command 0x13 to
 * appendCrcByte. The caller waits until responsesCompletelyReceived sees exactly one reply, and
 * handleResponse then decodes that frame.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBatteryStatus
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse

internal class PPHAxtroFit3GetBatteryLevelCommand : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<PPHBatteryStatus>>(PPHBleCommandParams()) {

    override val name = "Get Battery Level"
    override val commandIdByte = 0x13.toShort()
    override val errorByte = 0x93.toShort()
    override val baseBytes = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        val commandBytes = baseBytes.toMutableList()
        return listOf(appendCrcByte(commandBytes))
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean {
        // Exactly one reply frame completes the exchange; any other count, including more than
        // one, returns false.
        if (dataResponses.size == 1) return true
        return false
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<PPHBatteryStatus> {
        if (dataResponses.isEmpty()) return GetDataResponse(null, PPHTrackerError.ParseFailed)

        val response = dataResponses[0]

        return when {
            // The error check runs before the validity check, so an error frame is reported as
            // GetBatteryLevelFailed rather than Unknown.
            isErrorResponse(response, errorByte, 0) -> {
                GetDataResponse(null, PPHTrackerError.GetBatteryLevelFailed)
            }
            isValidResponse(response, commandIdByte) -> {
                // check if index 2 is valid: on and off
                if (response[2] in 0..1) {
                    // Byte 1 is a level from 1 to 5 scaled by 20, so 3 gives 60 and 5 gives 100. A
                    // level of 0 or above 5 fails with GetBatteryLevelFailed even when byte 2 is
                    // valid, and byte 2 becomes the boolean passed to PPHBatteryStatus.
                    if (response[1] in 1..5 && response[2] == 1.toShort()) {
                        GetDataResponse(PPHBatteryStatus(response[1] * 20, true), null)
                    } else if (response[1] in 1..5 && response[2] == 0.toShort()) {
                        GetDataResponse(PPHBatteryStatus(response[1] * 20, false), null)
                    } else GetDataResponse(null, PPHTrackerError.GetBatteryLevelFailed)
                }
                else GetDataResponse(null, PPHTrackerError.InvalidBatteryChargeStatus)
            }
            else -> {
                GetDataResponse(null, PPHTrackerError.Unknown)
            }
        }
    }
}
