/*
 * Defines the Tempo 5C get-uid request: one frame built from command id 0x62 with a CRC appended.
 * A single reply completes it, and that reply is turned into a text identifier or an error.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isErrorResponse2
import com.jallelin.pph.tracker.utils.isValidResponse

class PPHTempo5CGetUidCommand : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<String>>(
    params = PPHBleCommandParams()
) {

    override val name: String = "[Tempo 5C] Get Uid"
    override val commandIdByte: Short = 0x62
    override val errorByte: Short = 0x81
    override val baseBytes = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> = listOf(appendCrcByte(baseBytes.toMutableList()))

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ) = dataResponses.size == 1

    /**
     * The error check with 0x81 runs before the command-id check, so an error reply is reported as
     * GetUidFailed. A reply matching neither check becomes Unknown.
     */
    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<String> {
        val response = dataResponses[0]
        return when {
            isErrorResponse2(response, errorByte) -> GetDataResponse(
                null,
                PPHTrackerError.GetUidFailed
            )
            isValidResponse(response, commandIdByte) -> GetDataResponse(parseResponse(response), null)
            else -> GetDataResponse(null, PPHTrackerError.Unknown)
        }
    }

    /**
     * Takes entries 1 to 4 and 5 to 12 and turns each value into the character with that code,
     * giving twelve characters. For example, 65, 66, 67, 68 in entries 1 to 4 start the result
     * with "ABCD". A reply shorter than 13 entries makes copyOfRange throw.
     */
    private fun parseResponse(response: ShortArray): String {
        val bytePart1 = response.copyOfRange(1, 5)
        val bytePart2 = response.copyOfRange(5, 13)
        val part1 = joinArrayToString(bytePart1)
        val part2 = joinArrayToString(bytePart2)
        return part1 + part2
    }

    private fun joinArrayToString(array: ShortArray): String {
        return array.map {
            it.toInt().toChar()
        }.joinToString("")
    }
}
