/*
 * Holds gender, age, height and weight for a profile action.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2

internal data class PPHAxtroFit2ProfileAction(
        val gender: Int,
        val age: Int,
        val height: Int,
        val weight: Int
) : PPHAxtroFit2Action(ActionType.PROFILE)
