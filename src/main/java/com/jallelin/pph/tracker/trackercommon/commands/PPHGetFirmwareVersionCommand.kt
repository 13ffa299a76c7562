/*
 * Asks the tracker over BLE for its firmware version. The request is one frame of base bytes plus
 * a CRC. The command waits for exactly one reply frame and decodes it into a dotted version
 * string, or into an error with an empty string.
 */
package com.jallelin.pph.tracker.trackercommon.commands

import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse

class PPHGetFirmwareVersionCommand : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<String>>(
    PPHBleCommandParams()
) {
    override val name: String = "Get firmware version"
    override val commandIdByte: Short = 39
    override val errorByte: Short = 0xA7
    override val baseBytes: List<Short> = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        return listOf(appendCrcByte(baseBytes.toMutableList()))
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean {
        // The exchange counts as complete only at exactly one response frame.
        return dataResponses.size == 1
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<String> {
        // An error reply is checked before a valid reply, so a frame that passes both checks is
        // reported as a failure.
        if (dataResponses.isNullOrEmpty()) {
            return GetDataResponse("", PPHTrackerError.ParseFailed)
        }
        val dataResponse = dataResponses[0]
        return when {
            // GetFirmwareVersion failed
            dataResponse.isErrorResponse(errorByte, 0) ->
                GetDataResponse("", PPHTrackerError.GetFirmwareVersionFailed)

            dataResponse.isValidResponse(commandIdByte) -> {
                // Bytes 1 to 3 are printed as decimal numbers, so the bytes 1, 2 and 15 give
                // "1.2.15".
                val firmwareVersion =
                    "${dataResponse[1]}.${dataResponse[2]}.${dataResponse[3]}"
                GetDataResponse(firmwareVersion, null)
            }

            else -> GetDataResponse("", PPHTrackerError.Unknown)
        }
    }
}
