/*
 * Builds the byte frame for each request sent to the tracker. Each subclass carries its
 * parameters, and writeCommand joins a hex command id with them, right-pads the string with '0' to
 * 30 characters and passes it to encodeCrcHexCommand for the final bytes. Password is different:
 * its value goes to encodeCrcHexCommand without padding and without a command id.
 */
package com.jallelin.pph.tracker.trackertypes.glidehr

import com.jallelin.pph.tracker.models.PPHUserProfile
import com.jallelin.pph.tracker.utils.encodeCrcHexCommand
import com.jallelin.pph.tracker.utils.toHexString
import java.util.Calendar
import java.util.Date

//Encodes the commands used in client-device transmission
internal sealed class PPHGlideHRCommands {

    data class SetTime(val date: Date): PPHGlideHRCommands()
    data class SetProfile(val profile: PPHUserProfile): PPHGlideHRCommands()
    data class GetSteps(val day: Int): PPHGlideHRCommands()
    object TodaySteps: PPHGlideHRCommands()
    data class GetHeartRate(val day: Int): PPHGlideHRCommands()
    data class GetStepsHistory(val day: Int): PPHGlideHRCommands()

    data class Password(val value: String): PPHGlideHRCommands()
    object MacAddress: PPHGlideHRCommands()

    /**
     * These command ids start each hex string, before any padding.
     */
    companion object {
        const val SetTimeCmdId = 0x01
        const val SetProfileCmdId = 0x02
        const val GetStepsCmdId = 0x07
        const val TodayStepsCmdId = 0x48
        const val GetHeartRateCmdId = 0x91
        const val GetStepsHistoryCmdId = 0x43
        const val GetMacAddress = 0x22
    }

    /**
     * Day-indexed requests append the day's hex form left-padded to two characters, so "5" becomes
     * "05".
     */
    val writeCommand: ByteArray
        get() = when (this) {
            is SetTime -> padEndAndEncode(toHexString(SetTimeCmdId) + encodeDate(this.date))
            is SetProfile -> padEndAndEncode(toHexString(SetProfileCmdId) + encodeUserProfile(this.profile))
            is GetSteps -> padEndAndEncode(toHexString(GetStepsCmdId) + toHexString(this.day).padStart(2, '0'))
            is TodaySteps -> padEndAndEncode(toHexString(TodayStepsCmdId))
            is GetHeartRate -> padEndAndEncode(toHexString(GetHeartRateCmdId) + toHexString(this.day).padStart(2, '0'))
            is GetStepsHistory -> padEndAndEncode(toHexString(GetStepsHistoryCmdId) + toHexString(this.day).padStart(2, '0'))
            is Password -> encodeCrcHexCommand(this.value)!!
            is MacAddress -> padEndAndEncode(toHexString(GetMacAddress))
        }

    ///#region private methods
    private fun encodeUserProfile(profile: PPHUserProfile): String {
        // Gender is sent as its enum ordinal after a literal 0, so ordinal 1 becomes "01". Age,
        // height and weight follow as hex with no fixed width.
        return "0" + profile.gender.ordinal.toString() + toHexString(profile.age) +
                toHexString(profile.height) + toHexString(profile.weight)
    }

    private fun encodeDate(date: Date): String {

        // The default time zone is used, so the fields are local time. Each field is written in
        // decimal, not hex, as two digits. The year has 2000 subtracted and the zero-based month
        // has 1 added, so month index 0 gives "01" and minute 5 gives "05".
        val calendar = Calendar.getInstance()
        calendar.time = date
        return arrayOf(calendar.get(Calendar.YEAR) - 2000, calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)).joinToString ("") {
            it.toString().padStart(2, '0')
        }
    }

    private fun padEndAndEncode(cmd: String): ByteArray {
        // padEnd leaves a string of 30 or more characters unchanged. The !! throws
        // NullPointerException if encodeCrcHexCommand returns null.
        return encodeCrcHexCommand(cmd.padEnd(30, '0'))!!
    }
    ///#endregion

}
