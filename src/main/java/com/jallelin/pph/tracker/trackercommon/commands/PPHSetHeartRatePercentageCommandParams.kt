/*
 * Holds the five values the heart-rate-percentage request writes in order, defaulting to 57, 64,
 * 76, 96 and 3.
 */
package com.jallelin.pph.tracker.trackercommon.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams

internal data class PPHSetHeartRatePercentageCommandParams(
    val light: Int = 57,
    val moderate: Int = 64,
    val vigorous: Int = 76,
    val max: Int = 96,
    val alertPercentage: Int = 3,
) : PPHBleCommandParams()
