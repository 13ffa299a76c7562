/*
 * Maps a raw status code from the tracker to a sleep-data status, and treats any code other than
 * 0xf1 or 0xf2 as UNKNOWN.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

enum class SleepDataStatus {
    COMPLETED,
    IN_PROGRESS,
    UNKNOWN;

    companion object {
        fun parse(type: Int): SleepDataStatus {
            return when (type) {
                0xf1 -> COMPLETED
                0xf2 -> IN_PROGRESS
                else -> UNKNOWN
            }
        }
    }
}
