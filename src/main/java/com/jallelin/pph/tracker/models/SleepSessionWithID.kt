/*
 * SleepSession plus an id; the id is left out of the text form, so sessions differing only by id
 * print identically.
 */
package com.jallelin.pph.tracker.models

data class SleepSessionWithID(
    val id: String,
    val sleepType: SleepType,
    val sleepDate: String,
    val startTime: String,
    val endTime: String,
    val intervals: List<SleepInterval>
) {
    override fun toString() = "SS($sleepType|date:$sleepDate|$startTime~$endTime|intervals:$intervals)"
}
