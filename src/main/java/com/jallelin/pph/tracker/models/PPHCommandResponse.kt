/*
 * Pairs a value with an error, and warning keeps the base default of null.
 */
package com.jallelin.pph.tracker.models

data class PPHCommandResponse<T> constructor(
    val data: T,
    override var error: PPHTrackerError?
) :
    PPHBleCommandResponse(error)
