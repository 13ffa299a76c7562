/*
 * Predicate that is true only when its argument is a PPHStepsAndHeartRateData instance.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.models.PPHStepsAndHeartRateData

internal object StepsHeartRateIsStepsAndHeartRateData : (Any?) -> Boolean by {
    it is PPHStepsAndHeartRateData
}
