/*
 * Encodes a text message into BLE request frames and reads the device's replies. buildRequest
 * encodes the message as UTF-8, splits it into 16-byte chunks and puts each chunk between a
 * three-byte head and the tail of the base frame, then appends a CRC. responsesCompletelyReceived
 * waits for one reply per frame, and then handleResponse sorts the replies into failure, success
 * or unknown.
 */
package com.jallelin.pph.tracker.trackercommon.commands

import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SendCommandResponse
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isErrorResponse2
import com.jallelin.pph.tracker.utils.isValidResponse2
import com.jallelin.pph.tracker.utils.toShortArray
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

class PPHShowMessageCommand(params: PPHShowMessageCommandParams) :
    PPHBleCommandV3<PPHShowMessageCommandParams, SendCommandResponse>(
        params = params,
    ) {

    override val name = "Show Message"

    override val commandIdByte: Short = 0x67
    override val errorByte: Short = 0xc7
    override val baseBytes = generateBaseByte(commandIdByte, 20)

    override fun buildRequest(): List<ShortArray> {
        // At most 240 UTF-8 bytes: the encoder stops before a character that does not fit whole.
        val msgBuffer = ByteBuffer.allocate(240)
        // Malformed input is replaced rather than throwing, and the encoder's result is ignored,
        // so running out of buffer space simply ends the encoding.
        Charsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
            .encode(CharBuffer.wrap(params.message), msgBuffer, true)
        // position() is the count of bytes actually written, so this keeps only the encoded bytes
        // and not the unused rest of the 240.
        val msgByteArray = msgBuffer.array().copyOf(msgBuffer.position()).toShortArray().toList()

        val chunkSize = 16 //hardcode
        val commands = msgByteArray.chunked(chunkSize).mapIndexed { index, chunkOfBytes ->
            val command = baseBytes.toMutableList()
            // A 40-byte message gives chunks of 16, 16 and 8 bytes with indices 0, 1 and 2, and
            // every frame carries 40 at position 2.
            command[1] = index.toShort()
            command[2] = msgByteArray.size.toShort()
            
            val totalNumberOfHeadBytes = 3 // hardcode
            val startCmdPayloadPointer = totalNumberOfHeadBytes + chunkOfBytes.size

            // The tail grows when a chunk is short, so every frame keeps the length of baseBytes
            // before the CRC is added.
            val endCmdPayloadPointer = baseBytes.size - startCmdPayloadPointer

            val headBytes = command.take(totalNumberOfHeadBytes)
            val tailBytes = command.takeLast(endCmdPayloadPointer)

            (headBytes + chunkOfBytes + tailBytes).appendCrcByte()
        }

        return commands
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean {
        // An empty message produces no frames, so this is true at once, and all() on an empty list
        // makes handleResponse report success.
        return dataRequests.size == dataResponses.size
    }

    override fun handleResponse(dataResponses: List<ShortArray>): SendCommandResponse {
        return when {
            // Errors and busy replies are checked before validity, so any single such reply fails
            // the command even if the other replies are valid.
            isErrorShowMessageResponse(dataResponses) ||
                    isDeviceBusyResponse(dataResponses) ->
                SendCommandResponse(PPHTrackerError.ShowMessageFailed)

            isValidShowMessageResponse(dataResponses) -> SendCommandResponse(null)
            else -> SendCommandResponse(PPHTrackerError.Unknown)
        }
    }

    private fun isErrorShowMessageResponse(dataResponses: List<ShortArray>): Boolean {
        return dataResponses.any { it.isErrorResponse2(errorByte) }
    }

    private fun isDeviceBusyResponse(dataResponses: List<ShortArray>): Boolean {
        return dataResponses.any { it.size > 2 && it.first() == commandIdByte && it[1] == 0xff.toShort() }
    }

    private fun isValidShowMessageResponse(dataResponses: List<ShortArray>): Boolean {
        return dataResponses.all { it.isValidResponse2(commandIdByte) && it[1] >= 0 && it[1] <= 20 }
    }
}
