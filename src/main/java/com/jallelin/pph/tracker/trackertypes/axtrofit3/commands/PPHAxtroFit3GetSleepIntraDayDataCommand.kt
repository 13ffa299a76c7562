/*
 * Requests one day of sleep data from the tracker by day index and turns the reply into
 * five-minute sleep records. buildRequest sends a single packet carrying the index.
 * responsesCompletelyReceived waits until the number of packets announced in the header has
 * arrived, or stops after the header if it signals failure. handleResponse then parses the packets
 * whatever the status, and pairs the records with an error chosen from the header. Record times
 * come from a date derived from params.serverNow and params.dayIndex, not from the date the
 * tracker reports.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.ResponseStatus
import com.jallelin.pph.tracker.models.SleepRecord
import com.jallelin.pph.tracker.models.SleepStageCategory
import com.jallelin.pph.tracker.models.SleepType
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.commandExecutionStatusByAllFFBytes
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse
import com.jallelin.pph.tracker.utils.padStart
import com.jallelin.pph.tracker.utils.toHex
import com.jallelin.pph.tracker.utils.addDays
import com.jallelin.pph.tracker.utils.isBefore12Noon
import com.jallelin.pph.tracker.utils.toDate
import com.jallelin.pph.tracker.utils.toGMT8YYYYMMDDString

import java.util.Date

class PPHAxtroFit3GetSleepIntraDayDataCommand(params: PPHAxtroFit3GetSleepIntraDayDataCommandParams) :
    PPHBleCommandV3<PPHAxtroFit3GetSleepIntraDayDataCommandParams, GetDataResponse<List<SleepRecord>>>(params) {
    override val name = "Get sleep intra day data"
    override val commandIdByte = 0x44.toShort()
    override val errorByte: Short = commandIdByte
    override val baseBytes = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        val returnPacket = mutableListOf<Short>()
        returnPacket.addAll(baseBytes)
        // Byte 1 of the copied base packet is overwritten with the requested day index before the
        // CRC byte is appended, so the CRC covers it.
        returnPacket[1] = params.dayIndex.toShort()

        return listOf(returnPacket.appendCrcByte())
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean {
        if (dataResponses.isEmpty()) return false
        val responseStatus = commandExecutionStatusByAllFFBytes(dataResponses[0], commandIdByte)
        // A failed or unrecognized status ends the exchange on the header alone instead of waiting
        // for data packets.
        if (responseStatus == ResponseStatus.Fail || responseStatus == ResponseStatus.Unrecognized){
            return true
        }
        // Example: header byte 2 holding 3 means 4 packets in total, the header plus three data
        // packets.
        val packetsCount = dataResponses[0][2] + 1 // packet count is base 0, so need to +1 to get total count of packets
        return dataResponses.size == packetsCount
    }

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<List<SleepRecord>> {

        val firstResponse = dataResponses[0]

        // The error check runs first because errorByte equals commandIdByte; parsing runs in every
        // branch, so records accompany an error result too.
        return if(firstResponse.isErrorResponse(errorByte)) {
            GetDataResponse(parseResponse(dataResponses), PPHTrackerError.ParseFailed)
        } else if(firstResponse.isValidResponse(commandIdByte)) {
            GetDataResponse(parseResponse(dataResponses), null)
        } else {
            GetDataResponse(parseResponse(dataResponses), PPHTrackerError.Unknown)
        }
    }

    /**
     * After sorting by packet number, records are numbered continuously across data packets, so
     * each data packet's 12 record bytes add six consecutive five-minute slots, half an hour of
     * sleep.
     */
    private fun parseResponse(data: List<ShortArray>): List<SleepRecord> {
        // Only the header packet was received, so there are no records
        if(data.size == 1) return emptyList()

        val firstPacket = data[0]
        val headerDate = getValidDate(firstPacket)

        // Calculate the total number of actual records
        val hexString = firstPacket[6].toHex() + firstPacket[7].toHex()
        // With bytes 6 and 7 each rendered as two hex digits, 0x01 and 0x20 give "0120", which is
        // 288 records; the take() below relies on this count to discard the padding in the last
        // packet.
        val totalCountRecords = hexString.toInt(16)

        // parse all records
        val allRecords = data
            .asSequence()
            // the first packet is the header
            .drop(1)
            // the second byte holds the packet number
            .sortedBy { packet -> packet[1] }
            // drop the first 2 bytes, take the 12 that contain the records, 2 bytes as 1 record
            .map { packet -> packet.drop(2).take(12).chunked(2) }
            .flatten()
            // Drop the unnecessary empty padding records in the last packet
            .take(totalCountRecords)
            .toList()
            .mapIndexed { recordIndex, dataBytesOfRecord ->
                parseSleepRecord(dataBytesOfRecord, recordIndex, headerDate)
            }

        return allRecords
    }

    /**
     * Header bytes 3-5 are only compared and logged. The returned date is serverNow, moved back
     * one day when isBefore12Noon reports true, then moved back dayIndex more days. Example: with
     * serverNow in the morning and dayIndex 0, the previous calendar day is returned.
     */
    private fun getValidDate(firstResponse: ShortArray): String {
        val responseDate = "20"
            .plus(firstResponse[3])
            .plus("-").plus(firstResponse[4].padStart())
            .plus("-").plus(firstResponse[5].padStart())

        var thisRequestDate = params.serverNow
        if(isBefore12Noon(thisRequestDate)){
            thisRequestDate = thisRequestDate.addDays(-1)
        }
        val expectedDateFromDayIndex = thisRequestDate.addDays(-params.dayIndex).toGMT8YYYYMMDDString()

        if(expectedDateFromDayIndex != responseDate){
            logger?.warning(this.javaClass.name,
                "Incorrect date $responseDate received for GetSleepIntraDayData for day-index ${params.dayIndex}. " +
                "Using date $expectedDateFromDayIndex calculated by index")
        }

        return expectedDateFromDayIndex
    }

    /**
     * Record index n is placed 5*n minutes after 12:05 on the given date, so index 0 is 12:05 and
     * index 287 is 12:00 the next day; the !! throws if toDate returns null.
     */
    private fun parseSleepRecord(dataBytes: List<Short>, index: Int, date: String): SleepRecord {
        // Axtrofit3 sleep record: [SLEEP_STATUS, SLEEP_QUALITY], one record every 5 minutes from 12:05
        val startDate = ("$date" + "T12:05:00").toDate()!!
        val sleepDate = Date(startDate.time + (index.toLong() * 5 * 60 * 1000))

        val sleepType = dataBytes[0]
        val sleepQuality = dataBytes[1]

        // The status byte is mapped to a SleepType and combined with the quality byte to pick the
        // stage category.
        return SleepRecord(
            datetime = sleepDate,
            sleepStageCategory = SleepStageCategory.parse(SleepType.parse(sleepType.toInt()), sleepQuality.toInt()),
        )
    }
}
