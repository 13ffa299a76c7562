/*
 * Delay action that carries a wait duration in milliseconds.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2

internal data class PPHAxtroFit2DelayAction(
        val timeInMilliseconds: Long
) : PPHAxtroFit2Action(ActionType.DELAY)
