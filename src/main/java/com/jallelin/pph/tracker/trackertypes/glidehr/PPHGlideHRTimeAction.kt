/*
 * Wraps an Int timestamp in a TIME action, queued by config and setTime.
 */
package com.jallelin.pph.tracker.trackertypes.glidehr

data class PPHGlideHRTimeAction(val date: Int) : PPHGlideHRAction(ActionType.TIME)
