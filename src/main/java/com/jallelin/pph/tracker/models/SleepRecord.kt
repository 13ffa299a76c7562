/*
 * One timestamped sleep-stage reading; the sleep type is computed once at construction and the
 * text form shows the time to the second.
 */
package com.jallelin.pph.tracker.models

import com.jallelin.pph.tracker.trackercommon.parseSleepType
import com.jallelin.pph.tracker.utils.format
import java.util.Date

data class SleepRecord(val datetime: Date, val sleepStageCategory: SleepStageCategory) {

    val sleepType: SleepType = parseSleepType(sleepStageCategory)

    override fun toString(): String {
        return "SR(${datetime.format("yyyy-MM-dd'T'HH:mm:ss")}|$sleepStageCategory)"
    }

}
