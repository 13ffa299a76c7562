/*
 * Reads the tracker clock with a one-packet request and a one-reply response, and returns a
 * PPHTrackerZonedTime holding a datetime string and an hour offset. handleResponse sorts the reply
 * by its first value against commandIdByte and errorByte. Only a reply that starts with
 * commandIdByte reaches parseResponse, which builds the string from the hex text of the date and
 * time bytes.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerZonedTime
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.decode2BytesTimezoneOffset
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.toHex

/** Tempo4 GetTime command.
 * Note: Response includes timezone-offset-hours to SG. See [parseResponse]. */
internal class PPHTempo4GetTimeCommand : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<PPHTrackerZonedTime>>(PPHBleCommandParams()) {
    override val name = "Get Time (With timezone-offset-hours-to-SG)"
    override val commandIdByte: Short = 0x41
    override val errorByte: Short = 0xC1
    override val baseBytes: List<Short> = generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> = listOf(baseBytes.appendCrcByte())

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean = dataResponses.size == 1

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<PPHTrackerZonedTime> {
        val dataResponse = dataResponses[0]

        // A reply that starts with any other value yields Unknown and is never parsed.
        return when (dataResponse.first()) {
            commandIdByte -> GetDataResponse(data = parseResponse(datetimeData = dataResponse), error = null)
            errorByte -> GetDataResponse(data = null, error = PPHTrackerError.GetTimeFailed)
            else -> GetDataResponse(data = null, error = PPHTrackerError.Unknown)
        }
    }

    /** Parse received datetime bytes into a PPHTrackerZonedTime with a standard datetime string ("yyyy-MM-dd'T'HH:mm:ss") */
    private fun parseResponse(datetimeData: ShortArray): PPHTrackerZonedTime {
        // Bytes 1 to 6 are used with their hex text as decimal digits, so an hour byte of 0x13
        // reads as 13. For example, 0x24, 0x05, 0x17, 0x13, 0x45, 0x00 give "2024-05-17T13:45:00".
        // Bytes 7 to 12 are not read.
        val yearHexStr = datetimeData[1].toHex()
        val monthHexStr = datetimeData[2].toHex()
        val dayOfMonthHexStr = datetimeData[3].toHex()
        val hourHexStr = datetimeData[4].toHex()
        val minuteHexStr = datetimeData[5].toHex()
        val secondHexStr = datetimeData[6].toHex()

        // Bytes 14 and 13 are passed to decode2BytesTimezoneOffset in that order, so the reply
        // must hold at least 15 values.
        val timezoneOffsetInHours = decode2BytesTimezoneOffset(datetimeData[14], datetimeData[13])

        return PPHTrackerZonedTime(
            datetime = "20$yearHexStr-$monthHexStr-${dayOfMonthHexStr}T$hourHexStr:$minuteHexStr:$secondHexStr",
            timezoneOffsetHoursToSG = timezoneOffsetInHours
        )
    }
}
