/*
 * Sets the tracker's clock from a Unix timestamp and an hour offset. buildRequest checks both
 * inputs, copies the base bytes, writes the encoded date into indexes 1 to 6 and the encoded
 * offset into indexes 8 and 9, then adds appendCrcByte's byte. Any failed check returns an empty
 * list with no frame. One response frame completes the exchange.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SendCommandResponse
import com.jallelin.pph.tracker.utils.BASE_UNIX_TIMESTAMP
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.encodeDate
import com.jallelin.pph.tracker.utils.encodeTimezoneOffset
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.getContentBytes

class PPHTempo4SetTimeCommand(params: PPHTempo4SetTimeCommandParams)
  : PPHBleCommandV3<PPHTempo4SetTimeCommandParams, SendCommandResponse>(params) {

  override val name: String = "Set Time (With timezone-offset-hours-to-SG)"
  override val commandIdByte: Short = 0x01
  override val errorByte: Short = 0x81
  override val baseBytes: List<Short> = generateBaseByte(commandIdByte)

  override fun buildRequest(): List<ShortArray> {
    // A null offset counts as 0.0. Both bounds are inclusive, so -20.0 and 6.0 pass while 6.5 and
    // -20.5 are rejected.
    val tzOffsetToSG = params.timezoneOffsetHoursToSG ?: 0.0
    if (tzOffsetToSG > 6 || tzOffsetToSG < -20) {
      logger?.error("", "The timezoneOffset must be in range -20 ~ +6, but it's $tzOffsetToSG")
      return listOf()
    }

    val timestamp = params.unixTimestamp
    if (params.unixTimestamp < BASE_UNIX_TIMESTAMP) {
      logger?.error("", "The input-timestamp must be after 2019-09-01T08:00:00+08:00")
      return listOf()
    }

    logger?.info("", "Set-time to: $timestamp, and Set-timezone-offset-hours to: $tzOffsetToSG")

    val newBaseBytes = baseBytes.toMutableList()

    // Converting to Long before multiplying by 1000 keeps the milliseconds from overflowing;
    // 1,600,000,000 × 1000 does not fit in an Int.
    val encodedDate = encodeDate(java.util.Date(timestamp.toLong() * 1000))
    // Each element's decimal text is parsed as hexadecimal, so an element of 25 is sent as 0x25
    // (37).
    newBaseBytes[1] = encodedDate[0].toString().padStart(2, '0').toInt(16).toShort()
    newBaseBytes[2] = encodedDate[1].toString().padStart(2, '0').toInt(16).toShort()
    newBaseBytes[3] = encodedDate[2].toString().padStart(2, '0').toInt(16).toShort()
    newBaseBytes[4] = encodedDate[3].toString().padStart(2, '0').toInt(16).toShort()
    newBaseBytes[5] = encodedDate[4].toString().padStart(2, '0').toInt(16).toShort()
    newBaseBytes[6] = encodedDate[5].toString().padStart(2, '0').toInt(16).toShort()

    val encodedTimezoneOffset = encodeTimezoneOffset(tzOffsetToSG)
    if (encodedTimezoneOffset == null) {
      logger?.info("", "Invalid timezone-offset-hours: ${params.timezoneOffsetHoursToSG}")
      return listOf()
    }

    // The two offset entries go in swapped order, element 1 to index 8 and element 0 to index 9,
    // and index 7 keeps its base value.
    newBaseBytes[8] = encodedTimezoneOffset[1]
    newBaseBytes[9] = encodedTimezoneOffset[0]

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
      dataResponse.first() == commandIdByte -> SendCommandResponse(null)
      // An error reply counts as SetTimeFailed only when every byte from getContentBytes is zero.
      // An error reply with any nonzero content, or any other first byte, gives Unknown.
      dataResponse.first() == errorByte && getContentBytes(dataResponse).all { it.toInt() == 0 } ->
        SendCommandResponse(error = PPHTrackerError.SetTimeFailed)
      else -> SendCommandResponse(error = PPHTrackerError.Unknown)
    }
  }
}
