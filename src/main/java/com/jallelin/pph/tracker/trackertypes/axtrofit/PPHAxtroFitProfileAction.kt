/*
 * Queues a profile write with gender, age, height and weight values.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit

data class PPHAxtroFitProfileAction(
    val gender: Int,
    val age: Int,
    val height: Int,
    val weight: Int) : PPHAxtroFitAction(
    actionType = ActionType.PROFILE
)
