/*
 * Asks the tracker for its sleep-data status and maps the reply's status byte onto
 * SleepDataStatus. The request is the base bytes with a CRC appended. A single response completes
 * the command. handleResponse turns that response into a parsed status, a GetSleepDataStatusFailed
 * error or an Unknown error.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse2
import com.jallelin.pph.tracker.utils.toHexString

internal class PPHTracker2023GetSleepDataStatusCommand :
    PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<SleepDataStatus>>(PPHBleCommandParams()) {

    override val name: String = "PPHTracker2023GetSleepDataStatusCommand"
    override val commandIdByte: Short = 0x46
    /**
     * The error byte equals the command byte, so telling success from failure depends on which
     * response check matches.
     */
    override val errorByte: Short = commandIdByte
    override val baseBytes: List<Short> = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        return listOf(
            baseBytes.appendCrcByte()
        )
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean {
        // Exactly one response completes the command, whatever its content.
        return dataResponses.size == 1
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<SleepDataStatus> {
        val dataSet = dataResponses[0]
        return when {
            // The valid check comes first: since both checks are given the same byte, a reply that
            // passes it is never treated as an error.
            dataSet.isValidResponse2(commandIdByte) -> parseResponse(dataSet)
            dataSet.isErrorResponse(errorByte) -> GetDataResponse(
                null, PPHTrackerError.GetSleepDataStatusFailed
            )
            else -> GetDataResponse(
                null, PPHTrackerError.Unknown
            )
        }
    }

    private fun parseResponse(response: ShortArray): GetDataResponse<SleepDataStatus> {
        // The second byte of the response holds the status.
        val statusByte = response[1]

        val status = SleepDataStatus.parse(statusByte.toInt())

        // A status byte that parse does not recognise is logged in hex and reported as an Unknown
        // error with no status.
        if (status == SleepDataStatus.UNKNOWN) {
            logger?.warning(name, "Unknown status response: ${statusByte.toInt().toHexString()}")
            return GetDataResponse(null, PPHTrackerError.Unknown)
        }

        return GetDataResponse(status, null)
    }
}
