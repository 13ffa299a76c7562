/*
 * Builds and reads the set-heart-rate-percentage exchange with the tracker. buildRequest writes
 * five parameter values into slots 1 to 5 of a copy of the base frame and returns it as one frame.
 * The command counts as complete after one reply, and handleResponse turns that reply into success
 * or an error.
 */
package com.jallelin.pph.tracker.trackercommon.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.getContentBytes
import com.jallelin.pph.tracker.utils.isAllZeros
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse

internal class PPHSetHeartRatePercentageCommand(params: PPHSetHeartRatePercentageCommandParams) :
    PPHBleCommandV3<PPHSetHeartRatePercentageCommandParams, GetDataResponse<Boolean>>(params) {

    override val name: String = "Set Heart Rate Percentage"
    override val commandIdByte: Short = 0x68
    override val errorByte: Short = 0xA8
    override val baseBytes =
        generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        // toMutableList makes a new list, so writing the parameters never changes the shared
        // baseBytes.
        val data = baseBytes.toMutableList()
        params.run {
            logger?.info(
                this@PPHSetHeartRatePercentageCommand::class.java.name,
                "Build-request for set-heart-rate-percentage-command: light:$light/ moderate:$moderate/ vigorous:$vigorous/ max:$max",
            )
            // Each Int is narrowed with toShort and no range check, so the default max of 96 is
            // stored as 0x60.
            data[1] = light.toShort()
            data[2] = moderate.toShort()
            data[3] = vigorous.toShort()
            data[4] = max.toShort()
            data[5] = alertPercentage.toShort()
        }

        return listOf(data.appendCrcByte())
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>,
    ) = dataResponses.size == 1

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<Boolean> {

        val data = dataResponses.first()
        // The error check runs first, so a frame matching errorByte yields
        // SetHeartRatePercentageFailed whatever its content.
        val isErrorResponse = data.isErrorResponse(errorByte, 0)
        if (isErrorResponse) {
            return GetDataResponse(false, PPHTrackerError.SetHeartRatePercentageFailed)
        }

        val isValidResponse = data.isValidResponse(commandIdByte)
        if (isValidResponse && data.getContentBytes().isAllZeros()) {
            return GetDataResponse(true, null)
        }

        // Reached for a valid header with any non-zero content byte, or for any other frame.
        return GetDataResponse(false, PPHTrackerError.Unknown)
    }
}
