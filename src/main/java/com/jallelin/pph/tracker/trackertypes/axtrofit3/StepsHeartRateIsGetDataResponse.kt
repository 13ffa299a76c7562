/*
 * Predicate that is true only when its argument is a GetDataResponse.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.models.GetDataResponse

internal object StepsHeartRateIsGetDataResponse : (Any?) -> Boolean by { it is GetDataResponse<*> }
