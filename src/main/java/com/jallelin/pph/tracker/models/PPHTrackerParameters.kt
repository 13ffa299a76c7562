/*
 * Holds optional tracker parameters, where autoSleepTracking may be null.
 */
package com.jallelin.pph.tracker.models

data class PPHTrackerParameters(
        val autoSleepTracking: Boolean?
)
