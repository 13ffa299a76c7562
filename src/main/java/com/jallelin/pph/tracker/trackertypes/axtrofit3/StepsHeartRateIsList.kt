/*
 * Predicate that is true only when its argument is a List of any element type.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

internal object StepsHeartRateIsList : (Any?) -> Boolean by { it is List<*> }
