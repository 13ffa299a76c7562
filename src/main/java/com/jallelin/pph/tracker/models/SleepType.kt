/*
 * Maps a record's type marker to a SleepType, which then picks the table that
 * SleepStageCategory.parse uses; any other marker gives UNKNOWN.
 */
package com.jallelin.pph.tracker.models

enum class SleepType {
    CLASSIC,
    STAGE,
    NON_SLEEP,
    UNKNOWN;

    companion object {
        fun parse(type: Int): SleepType {
            return when (type) {
                0xF1 -> STAGE
                0xF2 -> CLASSIC
                0xF3 -> NON_SLEEP
                else -> UNKNOWN
            }
        }
    }
}
