/*
 * Holds the one flag that the request encodes at position 1.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams

class PPHAxtroFit3SetTrackerParametersCommandParams(
    val autoSleepTracking: Boolean,
) : PPHBleCommandParams()
