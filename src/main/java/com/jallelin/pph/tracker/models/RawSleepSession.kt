/*
 * Builds a sleep session from records sorted by timestamp, spanning from the padded earliest
 * record to the latest one.
 */
package com.jallelin.pph.tracker.models

import com.jallelin.pph.tracker.utils.addMinutes
import com.jallelin.pph.tracker.utils.getDurationMins
import java.util.Date

data class RawSleepSession(val items: List<SleepRecord>) {
    private val sortedItems = items.sortedBy { record -> record.datetime.time }
    // The session starts 5 minutes before the earliest record
    val start: Date? = if (items.isNotEmpty()) sortedItems.first().datetime.addMinutes(-5) else null
    val end: Date? = if (items.isNotEmpty()) sortedItems.last().datetime else null
    /**
     * Null for an empty session; with a single record the duration spans only the five-minute
     * padding.
     */
    val rawSleepSessionDuration: Int? get() {
        return start?.let { nonNullStart ->
            end?.let { nonNullEnd ->
                getDurationMins(nonNullStart, nonNullEnd)
            }
        }
    }
}
