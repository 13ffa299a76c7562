/*
 * Action of type PROFILE carrying gender, age, height and weight.
 */
package com.jallelin.pph.tracker.trackertypes.tempox

data class PPHTempoXProfileAction(val gender: Int, val age: Int, val height: Int, val weight: Int) :
    PPHTempoXAction(ActionType.PROFILE)
