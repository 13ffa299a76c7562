/*
 * Action tagged ActionType.DELAY carrying a delay length in milliseconds.
 */
package com.jallelin.pph.tracker.trackertypes.careeach

data class PPHCareeachHRDelayAction(
    val timeInMilliseconds: Long
): PPHCareeachHRAction(ActionType.DELAY)
