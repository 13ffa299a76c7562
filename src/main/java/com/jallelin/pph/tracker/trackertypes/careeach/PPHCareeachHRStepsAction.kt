/*
 * Steps request holding a day count and reference time, typed STEPS.
 */
package com.jallelin.pph.tracker.trackertypes.careeach

import java.util.Date

data class PPHCareeachHRStepsAction(val days: Int, val now: Date) :
    PPHCareeachHRAction(ActionType.STEPS)
