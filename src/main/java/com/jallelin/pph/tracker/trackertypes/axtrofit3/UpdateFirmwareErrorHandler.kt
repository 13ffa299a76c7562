/*
 * Forwards a firmware update error, or null, unchanged to the completion callback.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.models.PPHTrackerError

internal class UpdateFirmwareErrorHandler(
        private val complete: (error: PPHTrackerError?) -> Unit
    ):
        (PPHTrackerError?) -> Unit {
    override fun invoke(e: PPHTrackerError?) {
        complete(e)
    }
}
