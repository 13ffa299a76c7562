/*
 * Pairs a result with an optional warning, and has no error field.
 */
package com.jallelin.pph.tracker.models

data class GetTrackerDataResponse<T> constructor(
    val data: T,
    var warning: PPHTrackerWarning? = null
)
