/*
 * Queues a time write carrying the integer timestamp it is given.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit

data class PPHAxtroFitTimeAction(val date: Int) : PPHAxtroFitAction(actionType = ActionType.TIME)
