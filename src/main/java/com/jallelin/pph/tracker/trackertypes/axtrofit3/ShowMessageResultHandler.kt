/*
 * Turns the reply to a show-message command into one completion call that carries the error or
 * null.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SendCommandResponse

internal class ShowMessageResultHandler(
        private val complete: (error: PPHTrackerError?) -> Unit
    ):
            (SendCommandResponse?, PPHTrackerError?) -> Unit {
    override fun invoke(
        res: SendCommandResponse?,
        e: PPHTrackerError?
    ) {
        logger?.info("", "Show-message result: $res")
        // The response is only logged, so a reply without an error always completes with null.
        e?.let {complete(it); return}
        complete(null)
    }
}
