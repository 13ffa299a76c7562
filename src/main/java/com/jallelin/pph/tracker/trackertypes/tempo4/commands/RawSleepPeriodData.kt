package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.utils.toHexString

/**
 * The Raw Sleep Period Data holds the raw data rows of a single sleep period.
 */
data class RawSleepPeriodData(
    val index: Int,
    val count: Int,
    val dataRows: List<ShortArray>,
) {
    /**
     * The default data class toString would print ShortArray references, so each row is rendered
     * as hex instead.
     */
    override fun toString(): String {
        return "RawSleepPeriod(${index}|count:${count}|${dataRows.map { it.toHexString() }})"
    }
}
