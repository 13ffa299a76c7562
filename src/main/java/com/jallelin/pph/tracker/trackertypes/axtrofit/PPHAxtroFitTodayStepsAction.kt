/*
 * Queues a request for step data covering the given number of days.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit

data class PPHAxtroFitTodayStepsAction(val days: Int) : PPHAxtroFitAction(
    actionType = ActionType.TODAY_STEPS)
