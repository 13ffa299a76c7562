/*
 * A session of one sleep type, its date and times held as strings, with its intervals.
 */
package com.jallelin.pph.tracker.models

data class SleepSession(
    val sleepType: SleepType,
    val sleepDate: String,
    val startTime: String,
    val endTime: String,
    val intervals: List<SleepInterval>) {

    override fun toString() = "SS($sleepType|date:$sleepDate|$startTime~$endTime|intervals:$intervals)"
}
