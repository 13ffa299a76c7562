/*
 * Action of type TIME carrying an integer timestamp named date.
 */
package com.jallelin.pph.tracker.trackertypes.tempox

data class PPHTempoXTimeAction(val date: Int) :
    PPHTempoXAction(ActionType.TIME)
