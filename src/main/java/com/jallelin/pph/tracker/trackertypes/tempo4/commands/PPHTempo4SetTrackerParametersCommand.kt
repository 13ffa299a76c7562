/*
 * Writes the tracker's settings, including the automatic sleep-tracking flag, in one request
 * frame, and treats one response frame as the full answer. A reply accepted by isValidResponse
 * counts as success. One starting with errorByte gives ParseFailed, and anything else gives
 * Unknown.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SendCommandResponse
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isValidResponse

class PPHTempo4SetTrackerParametersCommand(params: PPHTempo4SetTrackerParametersCommandParams)
  : PPHBleCommandV3<PPHTempo4SetTrackerParametersCommandParams, SendCommandResponse>(params) {

  override val name: String = "Set tracker parameters"
  override val commandIdByte: Short = 0x03
  override val errorByte: Short = 0x83
  override val baseBytes: List<Short> = generateBaseByte(commandIdByte)

  override fun buildRequest(): List<ShortArray> {
    val newBaseBytes = baseBytes.toMutableList()
    // Indexes 1 to 6 always get fixed values whatever the params hold; only index 7 depends on the
    // input.
    newBaseBytes[1] = 0x80.toShort()
    newBaseBytes[2] = 0x80.toShort()
    newBaseBytes[3] = 0x80.toShort()
    newBaseBytes[4] = 0x81.toShort()
    newBaseBytes[5] = 0x81.toShort()
    newBaseBytes[6] = 0x80.toShort()
    // The flag is sent as 0x81 for true and 0x80 for false, unlike the 0x01 and 0x00 that the get
    // command decodes from its reply.
    newBaseBytes[7] = if (params.autoSleepTracking) { 0x81.toShort() } else { 0x80.toShort() }

    return listOf(appendCrcByte(newBaseBytes))
  }

  override fun responsesCompletelyReceived(
    dataRequests: List<ShortArray>,
    dataResponses: List<ShortArray>
  ): Boolean {
    return dataResponses.count() == 1
  }

  override fun handleResponse(dataResponses: List<ShortArray>): SendCommandResponse {
    val dataResponse = dataResponses[0]
    return when {
      dataResponse.isValidResponse(commandIdByte) -> SendCommandResponse(null)
      dataResponse.first() == errorByte -> SendCommandResponse(error = PPHTrackerError.ParseFailed)
      else -> SendCommandResponse(error = PPHTrackerError.Unknown)
    }
  }
}
