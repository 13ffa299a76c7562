/*
 * Sends the set-last-synced-flag command as one frame whose slot 1 holds 0x01, and classifies the
 * single reply by its first element. Success and failure both require all content bytes to be
 * zero, and only the leading element tells them apart.
 */
package com.jallelin.pph.tracker.trackercommon.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SendCommandResponse
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.getContentBytes

internal class PPHSetLastSyncedFlagCommand :
    PPHBleCommandV3<PPHBleCommandParams, SendCommandResponse>(PPHBleCommandParams()) {

    override val name: String = "Set Last Synced Flag"
    override val commandIdByte: Short = 0x85
    override val errorByte: Short = 0xC5
    override val baseBytes =
        generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        val data = baseBytes.toMutableList()
        data[1] = 0x01
        return listOf(data.appendCrcByte())
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>,
    ) = dataResponses.size == 1

    override fun handleResponse(dataResponses: List<ShortArray>): SendCommandResponse {
        val data = dataResponses.first()

        // A reply led by commandIdByte with all-zero content means success, returned as a response
        // with no error.
        if (data.first() == commandIdByte) {
            val contentBytes = data.getContentBytes()
            if (contentBytes.all { it == 0x00.toShort() }) {
                return SendCommandResponse(null)
            }
        }

        // A reply led by errorByte with all-zero content is the tracker's failure answer.
        if (data.first() == errorByte) {
            val contentBytes = data.getContentBytes()
            if (contentBytes.all { it == 0x00.toShort() }) {
                return SendCommandResponse(PPHTrackerError.SetLastSyncedFlagFailed)
            }
        }

        // Any other first element, or non-zero content after either lead, falls through to
        // Unknown.
        return SendCommandResponse(PPHTrackerError.Unknown)
    }
}
