/*
 * Carries a batch of parsed items, an error, and whether more data remains.
 */
package com.jallelin.pph.tracker.models

data class GetBulkDataResponse<T> constructor(
    val data: List<T>,
    val isMoreData: Boolean,
    override var error: PPHTrackerError?
) :
    PPHBleCommandResponse(error)
