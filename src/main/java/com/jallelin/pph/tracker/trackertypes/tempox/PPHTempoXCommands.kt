/*
 * Builds the payloads written to the tracker. Each command variant becomes a command ID followed
 * by its arguments as a hex string, and writeCommand pads that string and passes it to
 * encodeCrcHexCommand. Password is the one variant sent as given, with no ID and no padding.
 */
package com.jallelin.pph.tracker.trackertypes.tempox

import com.jallelin.pph.tracker.models.PPHUserProfile
import com.jallelin.pph.tracker.utils.encodeCrcHexCommand
import com.jallelin.pph.tracker.utils.toHexString
import java.util.Calendar
import java.util.Date

sealed class PPHTempoXCommands {
    companion object {
        const val SetTimeCmdId = 0x01
        const val SetProfileCmdId = 0x02
        const val GetStepsCmdId = 0x07
        const val TodayStepsCmdId = 0x48
        const val GetHeartRateCmdId = 0x91
        const val GetMacAddress = 0x62
    }

    data class SetTime(val date: Date): PPHTempoXCommands()
    data class SetProfile(val profile: PPHUserProfile): PPHTempoXCommands()
    data class GetSteps(val day: Int): PPHTempoXCommands()
    object TodaySteps: PPHTempoXCommands()
    data class GetHeartRate(val day: Int): PPHTempoXCommands()
    data class Password(val value: String): PPHTempoXCommands()
    object MacAddress: PPHTempoXCommands()

    /**
     * This is recomputed on every access, and the non-null assertions throw if encodeCrcHexCommand
     * returns null.
     */
    val writeCommand: ByteArray get() {
        /**
         * Pads the string with zeros to 30 hex characters, which is 15 bytes. A longer string is
         * not cut.
         */
        fun padEndAndEncode(cmd: String) = encodeCrcHexCommand(cmd.padEnd(30, '0'))!!
        return when (this) {
            is SetTime -> padEndAndEncode(SetTimeCmdId.toHexString() + date.encode())
            is SetProfile -> padEndAndEncode(SetProfileCmdId.toHexString() + profile.encode())
            is GetSteps -> padEndAndEncode(GetStepsCmdId.toHexString() + day.toHexString().padStart(2, '0'))
            is TodaySteps -> padEndAndEncode(TodayStepsCmdId.toHexString())
            is GetHeartRate -> padEndAndEncode(GetHeartRateCmdId.toHexString() + day.toHexString().padStart(2, '0'))
            is Password -> encodeCrcHexCommand(value)!!
            is MacAddress -> padEndAndEncode(GetMacAddress.toHexString())
        }
    }

    /**
     * Writes each field as two decimal digits inside the hex string, so 2023-07-05 14:03:09
     * becomes 230705140309. Read as bytes, each field shows its own decimal digits, the same
     * layout that decodeDate in the data processor reads back.
     */
    private fun Date.encode(): String {
        val cal = Calendar.getInstance()
        cal.time = this

        val year = (cal[Calendar.YEAR] - 2000).toString().padStart(2, '0')
        val month = (cal[Calendar.MONTH] + 1).toString().padStart(2, '0')
        val day = cal[Calendar.DAY_OF_MONTH].toString().padStart(2, '0')
        val hour = cal[Calendar.HOUR_OF_DAY].toString().padStart(2, '0')
        val min = cal[Calendar.MINUTE].toString().padStart(2, '0')
        val sec = cal[Calendar.SECOND].toString().padStart(2, '0')

        return arrayOf(year, month, day, hour, min, sec).joinToString("")
    }

    /**
     * Gender is written as 0 followed by its ordinal, which fills one byte only while the ordinal
     * is a single digit.
     */
    private fun PPHUserProfile.encode(): String =
            "0${gender.ordinal}" +
            age.toHexString() +
            height.toHexString() +
            weight.toHexString()
}
