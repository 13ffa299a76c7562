/*
 * Reads the tracker's parameter block and reports whether activity reporting is switched on. One
 * reply packet completes the exchange. Its first byte selects parsing, ParseFailed or Unknown, and
 * the outcome's data is logged before it is returned.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerParameters
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte

class PPHAxtroFit3GetTrackerParametersCommand : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<PPHTrackerParameters>>(PPHBleCommandParams())  {
    override val name = "Get tracker parameters"
    override val commandIdByte: Short = 0x81
    override val errorByte: Short = 0xC9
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

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<PPHTrackerParameters> {
        val firstResponse = dataResponses[0]

        val response: GetDataResponse<PPHTrackerParameters> = if(firstResponse.first() == commandIdByte) {
            GetDataResponse(parseResponse(firstResponse), null)
        } else if (firstResponse.first() == errorByte) {
            GetDataResponse(null, PPHTrackerError.ParseFailed)
        }
        else {
            GetDataResponse(null, PPHTrackerError.Unknown)
        }

        // response.data is null in both failure branches, so the log shows null for them.
        logger?.info("", "Handle-response get-tracker-parameters result: ${response.data}")
        return response
    }

    /**
     * Byte 1 maps 1 to true, 2 to false and 3 to null. Any other value misses the map and also
     * gives null, so a null result means the setting could not be determined.
     */
    private fun parseResponse(data: ShortArray): PPHTrackerParameters {
        val reportActivity = hashMapOf(
            0x01 to true,
            0x02 to false,
            0x03 to null
        )

        return PPHTrackerParameters(reportActivity[data[1].toInt()])
    }
}
