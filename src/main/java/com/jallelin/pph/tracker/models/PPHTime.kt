package com.jallelin.pph.tracker.models

import com.jallelin.pph.tracker.utils.isValidHour
import com.jallelin.pph.tracker.utils.isValidMinute

/**
 * Time in hh:mm:ss format.
 * It does not contain date information.
 */
data class PPHTime(
    val hours: Int,
    val minutes: Int,
    val seconds: Int = 0
) {
    /**
     * Return the time in a string in the format of "hh:mm:ss", or "hh:mm" when seconds are excluded
     */
    fun format(excludeSeconds: Boolean = false): String {
        val time: List<Int> = listOf(hours, minutes)
        val fullTime = if (excludeSeconds) {
            time
        } else time + seconds
        return fullTime.map {
            // Each field is padded to two digits, e.g. 9, 5, 0 gives "09:05:00".
            it.toString().padStart(2, '0')
        }.joinToString(":")
    }

    /**
     * Convert the time to seconds.
     * E.g. 00:05:00 = 300 seconds
     */
    fun toSeconds() = hours * 60 * 60 + minutes * 60 + seconds

    /**
     * Add some minutes to the time, return the new time.
     */
    fun addMinutes(input: Int): PPHTime {
        // The result is not wrapped at midnight, e.g. 23:30 plus 60 minutes gives 24:30:00.
        val totalSeconds = toSeconds() + input * 60
        return fromSeconds(totalSeconds)
    }

    /**
     * Check if this time is before or equal to the target time.
     */
    fun isBefore(target: PPHTime): Boolean {
        // Equal times also count as before.
        return toSeconds() <= target.toSeconds()
    }

    companion object {
        /**
         * Returns the time from the number of seconds
         */
        fun fromSeconds(input: Int): PPHTime {
            // Hours are not reduced modulo 24, e.g. 90061 gives 25:01:01; negative input gives
            // negative fields.
            val hours = input / (60 * 60)
            val minutes = (input % (60 * 60)) / 60
            val seconds = input % 60
            return PPHTime(hours, minutes, seconds)
        }

        /**
         * Returns a valid time using hours and minutes (seconds are set to 0).
         * If the time is not valid then null is returned.
         */
        fun from(hours: Int, minutes: Int): PPHTime? {
            // Only hours and minutes are checked; seconds are always 0.
            val validTime = hours.isValidHour() && minutes.isValidMinute()
            return if (validTime) PPHTime(hours, minutes) else null
        }
    }
}
