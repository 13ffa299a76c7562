/*
 * Puts the tracker into DFU mode with a single request frame and treats one response frame as the
 * full answer. The reply counts as success only when it starts with commandIdByte; any other first
 * byte gives Unknown.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SendCommandResponse
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte

class PPHTempo4SetDfuModeCommand
  : PPHBleCommandV3<PPHBleCommandParams, SendCommandResponse>(PPHBleCommandParams()) {

  override val name: String = "Set DFU Mode"
  override val commandIdByte: Short = 0x47
  // handleResponse never reads errorByte; any reply whose first byte differs from commandIdByte is
  // reported as Unknown.
  override val errorByte: Short = commandIdByte
  override val baseBytes: List<Short> = generateBaseByte(commandIdByte)

  override fun buildRequest(): List<ShortArray> {
    return listOf(appendCrcByte(baseBytes))
  }

  override fun responsesCompletelyReceived(
    dataRequests: List<ShortArray>,
    dataResponses: List<ShortArray>
  ): Boolean {
    return dataResponses.count() == 1
  }

  override fun handleResponse(dataResponses: List<ShortArray>): SendCommandResponse {
    val dataResponse = dataResponses[0]

    return if (commandIdByte == dataResponse.first()) {
      SendCommandResponse(null)
    } else {
      SendCommandResponse(error = PPHTrackerError.Unknown)
    }
  }
}
