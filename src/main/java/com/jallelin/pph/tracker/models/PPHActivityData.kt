/*
 * Holds one tracker sample: a timestamp, a heart rate and a step count.
 */
package com.jallelin.pph.tracker.models

data class PPHActivityData constructor(
    val timestamp: Int,
    val heartRate: Int,
    val steps: Int
) {
    /**
     * Order is timestamp, heart rate, steps, so index-based readers depend on it.
     */
    fun toArray(): List<Int> {
        return listOf(timestamp, heartRate, steps)
    }

    override fun toString(): String {
        return "Activity($timestamp|hr:$heartRate|steps:$steps)"
    }
}
