/*
 * Carries one optional parsed value with an error and an optional warning.
 */
package com.jallelin.pph.tracker.models

data class GetDataResponse<T> constructor(
    val data: T?,
    override var error: PPHTrackerError?,
    override var warning: PPHTrackerWarning? = null
) :
    PPHBleCommandResponse(error, warning)
