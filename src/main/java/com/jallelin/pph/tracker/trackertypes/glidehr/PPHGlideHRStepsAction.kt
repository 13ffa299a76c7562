/*
 * Wraps a day count in a STEPS action for the tracker's queue.
 */
package com.jallelin.pph.tracker.trackertypes.glidehr

data class PPHGlideHRStepsAction(val days: Int) : PPHGlideHRAction(ActionType.STEPS)
