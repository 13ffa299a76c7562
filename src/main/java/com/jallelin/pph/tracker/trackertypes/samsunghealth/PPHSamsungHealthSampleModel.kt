/*
 * One Samsung Health reading: its source, category, count and timestamp.
 */
package com.jallelin.pph.tracker.trackertypes.samsunghealth

internal data class PPHSamsungHealthSampleModel(
    val source: String,
    val category: PPHSamsungHealthSampleCategory,
    val count: Int,
    val timestamp: Long
)
