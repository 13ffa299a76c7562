/*
 * Kinds of Samsung Health samples: heart rate or step readings.
 */
package com.jallelin.pph.tracker.trackertypes.samsunghealth

internal enum class PPHSamsungHealthSampleCategory {
    HEART_RATE,
    STEP
}
