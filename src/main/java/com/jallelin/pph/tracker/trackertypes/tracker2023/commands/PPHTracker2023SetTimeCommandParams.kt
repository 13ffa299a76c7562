/*
 * Holds the target time as whole Unix seconds in an Int.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams

data class PPHTracker2023SetTimeCommandParams(
    val timestampInSeconds: Int
) : PPHBleCommandParams()
