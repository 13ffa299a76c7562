/*
 * Lets the sleep pipeline keep only List values before flattening them.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

internal object SleepDataIsList : (Any?) -> Boolean by { it is List<*> }
