/*
 * Turns each command case into the bytes written to the tracker. The bytes are a command id from
 * the companion object, rendered with toHexString, followed by the case's payload. That string is
 * right-padded with '0' to 30 characters and passed to a CRC encoder. SetTime uses the decimal
 * encoder with a decimal date string; the other padded cases use the hex encoder. Password is
 * encoded exactly as given, without padding.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2

import com.jallelin.pph.tracker.models.PPHUserProfile
import com.jallelin.pph.tracker.utils.encodeCrcDecCommand
import com.jallelin.pph.tracker.utils.encodeCrcHexCommand
import com.jallelin.pph.tracker.utils.toHexString

import java.util.Calendar
import java.util.Date

sealed class PPHAxtroFit2Commands {

    /**
     * Strings shorter than 30 characters get trailing '0's, and longer ones are left unchanged.
     * The !! throws NullPointerException if the encoder returns null.
     */
    private fun padEndAndHexEncode(cmd: String): ByteArray {
        return encodeCrcHexCommand(cmd.padEnd(30, '0'))!!
    }

    private fun padEndAndDecEncode(cmd: String): ByteArray {
        return encodeCrcDecCommand(cmd.padEnd(30, '0'))!!
    }

    /**
     * The when has no else because the class is sealed, so every new subclass needs its own branch
     * here.
     */
    fun getWriteCommand(): ByteArray {
        return when (this) {
            is SetTime -> {
                padEndAndDecEncode(SetTimeCmdId.toHexString() + encodeDate(date))
            }

            is SetProfile -> {
                padEndAndHexEncode(SetProfileCmdId.toHexString() + encodeUserProfile(profile))
            }

            is GetSteps -> {
                // The day is padded to at least two hex digits, so a single-digit value gets a
                // leading '0'.
                padEndAndHexEncode(GetStepsCmdId.toHexString() + day.toHexString().padStart(2, '0'))
            }

            is GetHeartRate -> {
                padEndAndHexEncode(GetHeartRateCmdId.toHexString() + day.toHexString().padStart(2, '0'))
            }

            is Password -> {
                encodeCrcHexCommand(value)!!
            }

            is MacAddress -> {
                padEndAndHexEncode(GetMacAddress.toHexString())
            }
        }
    }

    private fun encodeUserProfile(profile: PPHUserProfile): String {
        // The gender is written as '0' followed by its ordinal. Age, height and weight are
        // appended as hex strings with no padding, so their widths vary with the values.
        return "0${profile.gender.ordinal}${profile.age.toHexString()}${profile.height.toHexString()}${profile.weight.toHexString()}"
    }

    private fun encodeDate(date: Date): String {
        // The Calendar uses the device's default time zone, so the fields are local time.
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Two decimal digits per field. For example, 2024-03-05 09:07:02 becomes "240305090702".
        // MONTH is zero-based, hence the + 1.
        return listOf(
            "${calendar.get(Calendar.YEAR) - 2000}".padStart(2, '0'),
            "${calendar.get(Calendar.MONTH) + 1}".padStart(2, '0'),
            "${calendar.get(Calendar.DAY_OF_MONTH)}".padStart(2, '0'),
            "${calendar.get(Calendar.HOUR_OF_DAY)}".padStart(2, '0'),
            "${calendar.get(Calendar.MINUTE)}".padStart(2, '0'),
            "${calendar.get(Calendar.SECOND)}".padStart(2, '0')
        ).joinToString("")
    }

    data class SetTime(val date: Date) : PPHAxtroFit2Commands()
    data class SetProfile(val profile: PPHUserProfile) : PPHAxtroFit2Commands()
    data class GetSteps(val day: Int) : PPHAxtroFit2Commands()
    data class GetHeartRate(val day: Int) : PPHAxtroFit2Commands()
    data class Password(val value: String) : PPHAxtroFit2Commands()
    object MacAddress : PPHAxtroFit2Commands()

    companion object {
        const val SetTimeCmdId = 1
        const val SetProfileCmdId = 2
        const val GetStepsCmdId = 7
        const val TodayStepsCmdId = 0x48
        const val GetHeartRateCmdId = 0x91
        const val GetMacAddress = 0x22
    }
}
