/*
 * Reads the tracker's per-day activity totals. One request packet is built by
 * getTempo4CommandBytes with option 0 and no index. Replies are gathered until an end marker
 * arrives or 50 replies are in. handleResponse checks only the first reply, and then parseResponse
 * splits every reply into 25-value data sets. End-of-data sets are dropped, and any set that has
 * the wrong length or fails to convert is logged and skipped, so one bad day does not lose the
 * rest.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.DayTotalActivityData
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.trackertypes.tempo4.getTempo4CommandBytes
import com.jallelin.pph.tracker.trackertypes.tempo4.isEndOfTempo4CommandResponses
import com.jallelin.pph.tracker.trackertypes.tempo4.isEndOfTempo4Data
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isValidResponse
import com.jallelin.pph.tracker.utils.toHex

internal class PPHTempo4GetDayTotalActivityCommand : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<List<DayTotalActivityData>>>(PPHBleCommandParams()) {
    override val name = "Get day-total-activity"
    override val commandIdByte: Short = 0x07
    override val errorByte: Short = 0x0
    override val baseBytes: List<Short> = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> = listOf(
        getTempo4CommandBytes(baseBytes, 0, null).appendCrcByte()
    )

    // Complete once the end marker arrives or 50 responses have been received.
    override fun responsesCompletelyReceived(dataRequests: List<ShortArray>, dataResponses: List<ShortArray>): Boolean {
        // Only the newest reply is tested for the marker; if no marker comes, the count check
        // below stops collection at the 50th reply.
        if (isEndOfTempo4CommandResponses(commandIdByte, dataResponses.last())) return true

        return dataResponses.size == 50
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<List<DayTotalActivityData>> {
        // If the first reply fails isValidResponse, all replies are discarded with Unknown; later
        // replies are not checked here.
        val dataResponse = dataResponses[0]
        if (!dataResponse.isValidResponse(commandIdByte)) return GetDataResponse(data = null, error = PPHTrackerError.Unknown)

        return GetDataResponse(data = parseResponse(dataResponses), error = null)
    }

    // Each response carries data-sets of 25 bytes each.
    private fun parseResponse(dataResponses: List<ShortArray>): List<DayTotalActivityData> {
        // Each reply is chunked on its own, so a reply whose length is not a multiple of 25 leaves
        // a short last chunk. For example, 60 values give chunks of 25, 25 and 10, and the
        // 10-value chunk is dropped in parseDayActivityDataSet unless it is an end-of-data set.
        return dataResponses
            .flatMap { it.toList().chunked(25) }
            .filterNot { isEndOfTempo4Data(commandIdByte, it) }
            .mapNotNull { dataSet ->
                try {
                    // Any exception here drops only this data set. One example is the
                    // NumberFormatException from toInt(16) when a four-byte value reaches
                    // 0x80000000 and overflows Int.
                    parseDayActivityDataSet(dataSet)
                } catch (e: Exception) {
                    logger?.error("", "Parse activity data failed, error: $e")
                    null
                }
            }
    }

    private fun parseDayActivityDataSet(dataSet: List<Short>): DayTotalActivityData? {
        // The hex text of each date byte is used as decimal digits, so bytes 0x24, 0x05, 0x17 give
        // "2024-05-17". Multi-byte counts are little-endian: calorie bytes 5 to 8 of 0x10, 0x27,
        // 0x00, 0x00 read as "00002710", which is 10000.
        return when (dataSet.size) {
            // Walk and run steps together are the day's total steps. Byte 1 (battery level), the
            // resting heart rate (bytes 13-16) and the MVPA/VPA minutes (bytes 24, 23) have no
            // field in DayTotalActivityData and are not kept.
            25 -> DayTotalActivityData(
                date = "20${dataSet[2].toHex()}-${dataSet[3].toHex()}-${dataSet[4].toHex()}",
                calories = (dataSet[8].toHex() + dataSet[7].toHex() + dataSet[6].toHex() + dataSet[5].toHex()).toInt(16),
                totalSteps = (dataSet[12].toHex() + dataSet[11].toHex() + dataSet[10].toHex() + dataSet[9].toHex()).toInt(16) +
                        (dataSet[20].toHex() + dataSet[19].toHex() + dataSet[18].toHex() + dataSet[17].toHex()).toInt(16),
                distance = (dataSet[22].toHex() + dataSet[21].toHex()).toInt(16),
                totalPercentageCompletion = null
            )
            else -> {
                // Short chunks from parseResponse end up here and return null, which mapNotNull
                // then removes.
                logger?.error("", "Unexpected response data, expecting 25 bytes for each data-set: $dataSet")
                null
            }
        }
    }
}
