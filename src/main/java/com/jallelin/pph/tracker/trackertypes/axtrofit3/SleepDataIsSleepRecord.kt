/*
 * Checks that an element is a SleepRecord before it is cast.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.models.SleepRecord

internal object SleepDataIsSleepRecord : (Any?) -> Boolean by { it is SleepRecord }
