/*
 * Carries the automatic sleep-tracking flag that the set-parameters command writes into byte 7.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams

class PPHTempo4SetTrackerParametersCommandParams(val autoSleepTracking: Boolean) : PPHBleCommandParams()
