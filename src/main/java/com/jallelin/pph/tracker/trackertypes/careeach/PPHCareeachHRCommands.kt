/*
 * Models the byte commands for the Careeach HR tracker as a sealed set of request types, each
 * carrying its own parameters. The `writeCommand` getter picks an encoding by subtype: date
 * strings and the padded step-date string go through the decimal encoder, while profile,
 * heart-rate and password strings go through the hex encoder. Both encoders may return null, and
 * the getter asserts non-null, so a failed encoding throws instead of yielding an empty command.
 */
package com.jallelin.pph.tracker.trackertypes.careeach

import com.jallelin.pph.tracker.models.PPHGender
import com.jallelin.pph.tracker.models.PPHUserProfile
import com.jallelin.pph.tracker.utils.dateFormatter
import com.jallelin.pph.tracker.utils.encodeDecCommand
import com.jallelin.pph.tracker.utils.encodeHexCommand
import com.jallelin.pph.tracker.utils.toHexString

import java.util.Calendar
import java.util.Date

internal sealed class PPHCareeachHRCommands {
    data class SetTime(val date: Date) : PPHCareeachHRCommands()
    data class SetProfile(val profile: PPHUserProfile) : PPHCareeachHRCommands()
    data class GetSteps(val day: Int, val now: Date) : PPHCareeachHRCommands()
    data class GetHeartRate(val day: Int) : PPHCareeachHRCommands()
    data class Password(val value: String) : PPHCareeachHRCommands()

    private val defaultStride = 50

    private fun formatDateWithTime(date: Date): String {
        val formatter = dateFormatter("yyMMddHHmmss")
        return formatter.format(date)
    }

    private fun formatUserProfile(profile: PPHUserProfile): String {
        val gender = if (profile.gender == PPHGender.Male) "CC" else "DD"
        // Builds "CC" for male or "DD" for any other gender, followed by the hex forms of age,
        // height, weight and the fixed stride of 50.
        return "$gender${profile.age.toHexString()}${profile.height.toHexString()}${profile.weight.toHexString()}${defaultStride.toHexString()}"
    }

    private fun dateWithOffset(now: Date, offset: Int): Date {
        // The Calendar uses the default time zone and rolls across month and year boundaries, so
        // one day before the 1st of a month is the last day of the previous month.
        val calendar = Calendar.getInstance()
        calendar.time = now
        calendar.add(Calendar.DATE, -offset)
        return calendar.time
    }

    private fun formatDate(date: Date): String {
        val formatter = dateFormatter("yyMMdd")
        return formatter.format(date)
    }

    val writeCommand: ByteArray
        get() {
            return when (this) {
                is SetTime -> {
                    val str = this.formatDateWithTime(this.date)
                    str.encodeDecCommand()!!
                }
                is SetProfile -> {
                    this.formatUserProfile(this.profile).encodeHexCommand()!!
                }
                is GetSteps -> {
                    // The six-digit yyMMdd date is right-padded with '0' to 40 characters before
                    // decimal encoding; for example, "240301" is followed by 34 zeros.
                    val date = this.formatDate(this.dateWithOffset(this.now, this.day)).padEnd(40, '0')
                    date.encodeDecCommand()!!
                }
                 is GetHeartRate -> {
                     // The day index is appended as hex after the fixed "ABCD" prefix.
                     val command = "ABCD" + this.day.toHexString()
                     command.encodeHexCommand()!!
                 }
                is Password -> this.value.encodeHexCommand()!!
            }
        }
}
