/*
 * Action tagged ActionType.PROFILE carrying gender, age, height and weight as integers.
 */
package com.jallelin.pph.tracker.trackertypes.careeach

data class PPHCareeachHRProfileAction(
    val gender: Int,
    val age: Int,
    val height: Int,
    val weight: Int
): PPHCareeachHRAction(ActionType.PROFILE)
