/*
 * One sleep-stage interval whose start and end stay as strings, with a compact debug text form.
 */
package com.jallelin.pph.tracker.models

import com.jallelin.pph.tracker.trackercommon.parseSleepType

data class SleepInterval(
    val sleepStageCategory: SleepStageCategory,
    val intervalStartDateTime: String,
    val intervalEndDateTime: String) {

    /**
     * Recomputed on every read rather than stored.
     */
    val sleepType: SleepType get() = parseSleepType(sleepStageCategory)

    override fun toString(): String {
        return "SI($intervalStartDateTime~$intervalEndDateTime|$sleepStageCategory)"
    }

}
