/*
 * Fetches timestamped heart-rate and step records for the MVPA calculation, with the request's
 * option and index taken from PPHTempo4GetMvpaDataCommandParams. Replies are collected as in the
 * day-total command, until an end marker or 50 replies. Only the first reply is checked before all
 * replies are split into 13-value data sets. Sets of another length or with an unparseable
 * datetime are logged and skipped; unlike the day-total command, no exception is caught while
 * parsing.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHStepsAndHeartRateData
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.trackertypes.tempo4.getTempo4CommandBytes
import com.jallelin.pph.tracker.trackertypes.tempo4.isEndOfTempo4CommandResponses
import com.jallelin.pph.tracker.trackertypes.tempo4.isEndOfTempo4Data
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isValidResponse
import com.jallelin.pph.tracker.utils.toHex
import com.jallelin.pph.tracker.utils.toDate

internal class PPHTempo4GetMvpaDataCommand(params: PPHTempo4GetMvpaDataCommandParams) :
    PPHBleCommandV3<PPHTempo4GetMvpaDataCommandParams, GetDataResponse<List<PPHStepsAndHeartRateData>>>(params) {
    override val name = "Get MVPA Data"
    override val commandIdByte: Short = 0x5A
    override val errorByte: Short = 0x0
    override val baseBytes: List<Short> = generateBaseByte(commandIdByte)

    /**
     * params.index may be null, and getTempo4CommandBytes receives it as it is.
     */
    override fun buildRequest(): List<ShortArray> = listOf(
        getTempo4CommandBytes(baseBytes, params.option, params.index).appendCrcByte()
    )

    // Complete once the end marker arrives or 50 responses have been received.
    override fun responsesCompletelyReceived(dataRequests: List<ShortArray>, dataResponses: List<ShortArray>): Boolean {
        // The end condition matches the day-total command: a marker in the newest reply, or
        // otherwise the 50th reply.
        if (isEndOfTempo4CommandResponses(commandIdByte, dataResponses.last())) return true

        return dataResponses.size == 50
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<List<PPHStepsAndHeartRateData>> {
        val dataResponse = dataResponses[0]
        if (!dataResponse.isValidResponse(commandIdByte)) return GetDataResponse(data = null, error = PPHTrackerError.Unknown)

        return GetDataResponse(data = parseResponse(dataResponses), error = null)
    }

    // Each response carries data-sets of 13 bytes each.
    private fun parseResponse(dataResponses: List<ShortArray>): List<PPHStepsAndHeartRateData> {
        return dataResponses
            .flatMap { it.toList().chunked(13) }
            .filterNot { isEndOfTempo4Data(commandIdByte, it) }
            .mapNotNull { parseMvpaDataSet(dataSet = it) }
    }

    private fun parseMvpaDataSet(dataSet: List<Short>): PPHStepsAndHeartRateData? {
        if (dataSet.size != 13)
            return null.also { logger?.error("", "Unexpected response, expecting 13 bytes for each data-set: $dataSet") }

        // Bytes 3 to 7 give year, month, day, hour and minute, with each byte's hex text used as
        // digits, and seconds are fixed at 00. For example, 0x24, 0x05, 0x17, 0x09, 0x30 give
        // "2024-05-17T09:30:00".
        val mvpaDatetime = "20${dataSet[3].toHex()}-${dataSet[4].toHex()}-${dataSet[5].toHex()}T${dataSet[6].toHex()}:${dataSet[7].toHex()}:00"
        // A null from toDate drops only this set instead of failing the whole response.
        val datetime = mvpaDatetime.toDate() ?: return null.also { logger?.error("", "Invalid datetime of mvpa-dataset received. $dataSet") }

        // Steps are big-endian over bytes 10 to 12, the reverse of the day-total layout: 0x00,
        // 0x01, 0xF4 read as "0001F4", which is 500.
        return PPHStepsAndHeartRateData(
            datetime = datetime,
            // Byte 8 goes where the MVPA calculation reads the heart rate.
            heartRate = dataSet[8].toInt(),
            steps = (dataSet[10].toHex() + dataSet[11].toHex() + dataSet[12].toHex()).toInt(16)
        )
    }
}
