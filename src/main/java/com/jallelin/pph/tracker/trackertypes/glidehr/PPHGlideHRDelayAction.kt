/*
 * Action carrying a wait length in milliseconds, typed as DELAY.
 */
package com.jallelin.pph.tracker.trackertypes.glidehr

internal data class PPHGlideHRDelayAction(val timeInMilliseconds: Long) : PPHGlideHRAction(ActionType.DELAY)
