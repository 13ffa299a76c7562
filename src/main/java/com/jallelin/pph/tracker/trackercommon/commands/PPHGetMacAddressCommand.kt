/*
 * Asks the tracker over BLE for its MAC address with a single CRC-terminated request frame and
 * expects exactly one reply. A valid reply is turned into a hex string, and a fixed slice of that
 * string becomes the address. Any other reply becomes an error paired with an empty string.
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
import com.jallelin.pph.tracker.utils.toHexString
import java.util.Locale

class PPHGetMacAddressCommand : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<String>>(
    PPHBleCommandParams()
) {
    override val name: String = "Get Mac Address"
    override val commandIdByte: Short = 0x22
    override val errorByte: Short = 0xA2
    override val baseBytes: List<Short> = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        return listOf(appendCrcByte(baseBytes.toMutableList()))
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean {
        return dataResponses.size == 1
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<String> {
        // An empty list is treated as a parse failure; error replies are checked before valid
        // ones.
        if (dataResponses.isNullOrEmpty()) {
            return GetDataResponse("", PPHTrackerError.ParseFailed)
        }
        val dataResponse = dataResponses[0]
        return when {
            // Get Mac Address failed
            dataResponse.isErrorResponse(errorByte, 0) ->
                GetDataResponse("", PPHTrackerError.GetMacAddressFailed)

            dataResponse.isValidResponse(commandIdByte) -> {
                val result = dataResponse.toHexString()
                // A valid reply whose hex string is not exactly 32 characters long is still
                // reported as GetMacAddressFailed.
                if (result.length != 32) {
                    return GetDataResponse("", PPHTrackerError.GetMacAddressFailed)
                }
                // Takes the 12 characters after the first two and uppercases them with
                // Locale.ROOT, so the result doesn't depend on the device locale;
                // "22aabbccddeeff…" gives "AABBCCDDEEFF".
                GetDataResponse(
                    result.substring(2, 14).uppercase(Locale.ROOT),
                    null
                )
            }

            else -> GetDataResponse("", PPHTrackerError.Unknown)
        }
    }
}
