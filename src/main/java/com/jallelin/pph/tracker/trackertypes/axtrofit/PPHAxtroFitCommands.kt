/*
 * Builds the byte payloads written to the tracker. Each sealed subclass carries one request's
 * arguments; writeCommand picks the branch by subclass, puts the companion's command id in front
 * of the encoded arguments and passes the string to a CRC encoder. Password is encoded as given,
 * with no id or padding, and SetTime is the one command sent through encodeCrcDecCommand. Nothing
 * is cached, so each read of writeCommand builds the bytes again.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit

import com.jallelin.pph.tracker.models.PPHUserProfile
import com.jallelin.pph.tracker.utils.encodeCrcDecCommand
import com.jallelin.pph.tracker.utils.encodeCrcHexCommand
import com.jallelin.pph.tracker.utils.toHexString
import java.util.Calendar
import java.util.Date

sealed class PPHAxtroFitCommands {
    data class SetTime(
        val date: Date
    ) : PPHAxtroFitCommands()

    data class SetProfile(
        val profile: PPHUserProfile
    ) : PPHAxtroFitCommands()

    data class GetTodaySteps(
        val day: Int
    ) : PPHAxtroFitCommands()

    data class GetHeartRate(
        val day: Int
    ) : PPHAxtroFitCommands()

    data class Password(
        val value: String
    ): PPHAxtroFitCommands()

    object MacAddress: PPHAxtroFitCommands()

    companion object {
        const val SetTimeCmdId = 1
        const val SetProfileCmdId = 2
        const val GetTodayStepsCmdId = 7
        const val GetHeartRateCmdId = 145
        const val GetMacAddress = 34
    }

    /**
     * The trailing !! turns a null from either CRC encoder, including the unpadded Password
     * branch, into a NullPointerException rather than an empty command.
     */
    val writeCommand: ByteArray get() {
        return when(this) {
            is SetTime -> {
                padEndAndDecEncode(SetTimeCmdId.toHexString() + encodeDate(date))
            }
            is SetProfile -> {
                padEndAndHexEncode(SetProfileCmdId.toHexString() + encodeUserProfile(profile))
            }
            is GetTodaySteps -> {
                padEndAndHexEncode(GetTodayStepsCmdId.toHexString() + day.toHexString().padStart(2, '0'))
            }
            is GetHeartRate -> {
                padEndAndHexEncode(GetHeartRateCmdId.toHexString() + day.toHexString().padStart(2, '0'))
            }
            is Password -> encodeCrcHexCommand(value)
            MacAddress -> padEndAndHexEncode(GetMacAddress.toHexString())
        }!!
    }

    // Commands are padded to 30 hex characters before the CRC is appended
    private fun padEndAndHexEncode(cmd: String): ByteArray {
        // For example, a 4-character command gets 26 '0's; padEnd never truncates, so a string
        // longer than 30 is passed on unchanged.
        return encodeCrcHexCommand(cmd.padEnd(30, '0'))!!
    }

    private fun padEndAndDecEncode(cmd: String): ByteArray {
        return encodeCrcDecCommand(cmd.padEnd(30, '0'))!!
    }

    private fun encodeUserProfile(profile: PPHUserProfile): String {
        // Gender is sent as '0' followed by its enum ordinal; age, height and weight are hex with
        // no padding, so each field's width depends on its value.
        return "0${profile.gender.ordinal}${profile.age.toHexString()}${profile.height.toHexString()}${profile.weight.toHexString()}"
    }

    private fun encodeDate(date: Date): String {
        val calendar = Calendar.getInstance().apply { time = date }
        // The year counts from 2000, and the month is shifted by one because Calendar.MONTH starts
        // at zero; Calendar.getInstance reads the fields in the default time zone.
        val dd = calendar.get(Calendar.YEAR) - 2000
        val m = calendar.get(Calendar.MONTH) + 1
        val d = calendar.get(Calendar.DAY_OF_MONTH)
        val h = calendar.get(Calendar.HOUR_OF_DAY)
        val mm = calendar.get(Calendar.MINUTE)
        val ss = calendar.get(Calendar.SECOND)

        // Each of the six fields is written in decimal, padded to two digits, so 9 h 5 min becomes
        // "0905" and the whole date takes 12 characters.
        return listOf(dd, m, d, h, mm, ss).map {
            "$it".padStart(2, '0')
        }.joinToString("")
    }
}
