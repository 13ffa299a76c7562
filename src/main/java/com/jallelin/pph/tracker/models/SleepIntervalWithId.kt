/*
 * Sleep interval tagged with a sleep id; unlike SleepInterval it derives no sleep type, and its
 * text adds the id.
 */
package com.jallelin.pph.tracker.models

data class SleepIntervalWithId (
    val sleepStageCategory: SleepStageCategory,
    val intervalStartDateTime: String,
    val intervalEndDateTime: String,
    val sleepId: String
) {
    override fun toString(): String {
        return "SI($intervalStartDateTime~$intervalEndDateTime|$sleepStageCategory|$sleepId)"
    }
}
