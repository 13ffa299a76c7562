/*
 * Action holding a pause length in milliseconds, tagged ActionType.DELAY.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit

data class PPHAxtroFitDelayAction(
    val timeInMilliseconds: Long
): PPHAxtroFitAction(ActionType.DELAY)
