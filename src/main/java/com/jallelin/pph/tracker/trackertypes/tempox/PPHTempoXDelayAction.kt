/*
 * A pause of the given number of milliseconds, tagged as a DELAY action.
 */
package com.jallelin.pph.tracker.trackertypes.tempox

data class PPHTempoXDelayAction(val timeInMilliseconds: Long) :
    PPHTempoXAction(ActionType.DELAY)
