/*
 * Wraps a day count in a STEPS_HISTORY action, queued last when fetching steps.
 */
package com.jallelin.pph.tracker.trackertypes.glidehr

data class PPHGlideHRStepsHistoryAction(val days: Int) : PPHGlideHRAction(ActionType.STEPS_HISTORY)
