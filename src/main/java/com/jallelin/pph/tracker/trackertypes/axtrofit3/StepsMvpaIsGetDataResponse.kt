/*
 * Predicate that is true only for a GetDataResponse; null gives false.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.models.GetDataResponse

internal object StepsMvpaIsGetDataResponse : (Any?) -> Boolean by { it is GetDataResponse<*> }
