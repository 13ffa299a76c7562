/*
 * Holds one indexed interval from falling asleep to waking, with its duration.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.models.PPHTime

data class SleepAwakeInterval(
    val index: Int,
    val sleepAt: PPHTime,
    val awakeAt: PPHTime,
    val duration: Int,
)
