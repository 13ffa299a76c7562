/*
 * Action tagged ActionType.MVPA carrying a day count, an age and a reference date.
 */
package com.jallelin.pph.tracker.trackertypes.careeach

import java.util.Date

data class PPHCareeachHRMvpasAction(
    val days: Int,
    val age: Int,
    val now: Date
): PPHCareeachHRAction(ActionType.MVPA)
