/*
 * Action of type MVPA carrying day count, age and current time.
 */
package com.jallelin.pph.tracker.trackertypes.tempox

import java.util.Date

data class PPHTempoXMvpasAction(val days: Int, val age: Int, val now: Date) :
    PPHTempoXAction(ActionType.MVPA)
