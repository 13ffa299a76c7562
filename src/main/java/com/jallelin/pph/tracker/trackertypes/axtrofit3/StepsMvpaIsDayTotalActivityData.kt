/*
 * Predicate that is true only when its argument is a DayTotalActivityData.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.models.DayTotalActivityData

internal object StepsMvpaIsDayTotalActivityData : (Any?) -> Boolean by {
    it is DayTotalActivityData
}
