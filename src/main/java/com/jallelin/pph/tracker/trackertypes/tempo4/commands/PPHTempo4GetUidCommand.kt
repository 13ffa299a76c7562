/*
 * Requests the tracker's UID and returns it as a 12-character string. One request frame with
 * appendCrcByte's byte is sent, and one response frame completes the exchange. handleResponse maps
 * that frame by its first byte to the decoded text, GetUidFailed or Unknown.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte

class PPHTempo4GetUidCommand
  : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<String>>(PPHBleCommandParams()) {

  override val name: String = "Get Uid"
  override val commandIdByte: Short = 0x62
  override val errorByte: Short = 0x81
  override val baseBytes: List<Short> = generateBaseByte(commandIdByte)

  override fun buildRequest(): List<ShortArray> {
    return listOf(appendCrcByte(baseBytes.toMutableList()))
  }

  override fun responsesCompletelyReceived(
    dataRequests: List<ShortArray>,
    dataResponses: List<ShortArray>
  ): Boolean {
    return dataResponses.count() == 1
  }

  override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<String> {
    // Only the first frame is read; an empty list throws.
    val dataResponse = dataResponses[0]
    return when {
      dataResponse.first() == commandIdByte -> GetDataResponse(parseResponse(dataResponse), null)
      dataResponse.first() == errorByte -> GetDataResponse(null, PPHTrackerError.GetUidFailed)
      else -> GetDataResponse(null, PPHTrackerError.Unknown)
    }
  }

  // Convert UID bytes into String
  private fun parseResponse(response: ShortArray): String {
    // Bytes 1 to 4 form the first part and bytes 5 to 12 the second, and each short becomes the
    // character with that code, so 0x41 becomes 'A'. Byte 0 is skipped, and a frame with fewer
    // than 13 entries throws.
    val major = "" +
      response[1].toChar() + response[2].toChar() + response[3].toChar() + response[4].toChar()
    val minor = "" +
      response[5].toChar() + response[6].toChar() + response[7].toChar() + response[8].toChar() +
      response[9].toChar() + response[10].toChar() + response[11].toChar() + response[12].toChar()

    return major + minor
  }
}
