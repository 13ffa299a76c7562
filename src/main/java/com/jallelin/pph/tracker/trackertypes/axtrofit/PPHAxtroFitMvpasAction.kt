/*
 * Queues an MVPA request carrying the day count, age and reference date.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit

import java.util.Date

data class PPHAxtroFitMvpasAction(
    val days: Int,
    val age: Int,
    val now: Date) : PPHAxtroFitAction(
        actionType = ActionType.MVPA)
