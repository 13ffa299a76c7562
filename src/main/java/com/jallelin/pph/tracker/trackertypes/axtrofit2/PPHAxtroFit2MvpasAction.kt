/*
 * Carries day count, age and reference time for an MVPA request.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2

import java.util.Date

internal data class PPHAxtroFit2MvpasAction(
        val days: Int,
        val age: Int,
        val now: Date
) : PPHAxtroFit2Action(ActionType.MVPA)
