/*
 * Reads the tracker's current clock with one request packet and returns it as a date-time string
 * with no zone. One reply packet completes the exchange. The reply's first byte decides whether it
 * is parsed, reported as GetTimeFailed, or reported as Unknown.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte

class PPHAxtroFit3GetTimeCommand : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<String>>(PPHBleCommandParams()) {
    override val name = "Get Time"
    override val commandIdByte: Short = 0x41
    override val errorByte: Short = 0xC1
    override val baseBytes  = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        return listOf(baseBytes.appendCrcByte())
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean {
        return dataResponses.size == 1
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<String> {

        val firstResponse = dataResponses[0]

        // Only the leading byte selects the branch; parseResponse reads the remaining bytes as
        // they are.
        return if(firstResponse.first() == commandIdByte) {
            GetDataResponse(parseResponse(firstResponse), null)
        } else if (firstResponse.first() == errorByte) {
            GetDataResponse(null, PPHTrackerError.GetTimeFailed)
        }
        else {
            GetDataResponse(null, PPHTrackerError.Unknown)
        }
    }

    /**
     * Each field is rendered in decimal and zero-padded to two digits, so a value of 7 becomes
     * "07". The year byte gets the prefix "20", giving a string of the form 20YY-MM-DDTHH:MM:SS.
     */
    private fun parseResponse(response: ShortArray): String {
        // Bytes 1..6: year (2 digits), month, day, hour, minute, second
        return "20".plus(response[1].toString().padStart(2, '0'))
            .plus("-").plus(response[2].toString().padStart(2, '0'))
            .plus("-").plus(response[3].toString().padStart(2, '0'))
            .plus("T")
            .plus(response[4].toString().padStart(2, '0'))
            .plus(":").plus(response[5].toString().padStart(2, '0'))
            .plus(":").plus(response[6].toString().padStart(2, '0'))
    }
}
