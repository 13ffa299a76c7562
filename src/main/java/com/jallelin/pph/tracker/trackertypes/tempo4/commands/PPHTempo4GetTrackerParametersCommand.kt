/*
 * Asks the tracker for its settings and turns the reply into PPHTrackerParameters. buildRequest
 * sends one frame made of the base bytes plus the byte appendCrcByte adds. The exchange counts as
 * complete once exactly one response frame has arrived. handleResponse then sorts that frame by
 * its first byte into parsed data, ParseFailed or Unknown.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerParameters
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte

class PPHTempo4GetTrackerParametersCommand
  : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<PPHTrackerParameters>>(PPHBleCommandParams()) {

  override val name: String = "Get tracker parameters"
  override val commandIdByte: Short = 0x04
  override val errorByte: Short = 0x84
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

  override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<PPHTrackerParameters> {
    // Only the first frame is read, because responsesCompletelyReceived waits for exactly one; an
    // empty list would throw here.
    val dataResponse = dataResponses[0]

    val result: GetDataResponse<PPHTrackerParameters> = when {
      dataResponse.first() == commandIdByte -> GetDataResponse(parseResponse(dataResponse), null)
      dataResponse.first() == errorByte -> GetDataResponse(null, PPHTrackerError.ParseFailed)
      else -> GetDataResponse(null, PPHTrackerError.Unknown)
    }
    // On either error branch result.data is null, so the log shows null.
    logger?.info("", "Handle-response get-tracker-parameters result: ${result.data}")

    return result
  }

  private fun parseResponse(firstResponse: ShortArray): PPHTrackerParameters {
    val autoSleepTrackingDecoder = hashMapOf<Int, Boolean>(
            0x01 to true,
            0x00 to false
    )

    // Byte 7 holds the flag: 0x01 gives true and 0x00 gives false, while any other value is
    // missing from the map, so autoSleepTracking becomes null. A frame shorter than eight entries
    // throws.
    return PPHTrackerParameters(autoSleepTracking = autoSleepTrackingDecoder[firstResponse[7].toInt()])
  }
}
