/*
 * Action of type STEPS carrying how many days to request.
 */
package com.jallelin.pph.tracker.trackertypes.tempox

data class PPHTempoXStepsAction(val days: Int) : PPHTempoXAction(ActionType.STEPS)
