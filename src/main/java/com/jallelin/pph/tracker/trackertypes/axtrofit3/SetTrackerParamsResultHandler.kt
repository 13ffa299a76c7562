/*
 * Turns the reply to a set-tracker-parameters command into one call of a callback that takes an
 * error and a success flag.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SendCommandResponse

internal class SetTrackerParamsResultHandler(
        private val complete: (error: PPHTrackerError?, success: Boolean) -> Unit
    ):
        (SendCommandResponse?, PPHTrackerError?) -> Unit {
    override fun invoke(res: SendCommandResponse?, e: PPHTrackerError?) {
        logger?.info("", "Set-tracker-parameters result: $res")
        // Any error ends the call with success false. Otherwise the response is only logged and
        // never checked.
        e?.let {complete(it, false); return}
        complete(null, true)
    }
}
