/*
 * Reduces the per-command results of a set-time batch to one completion call that carries at most
 * one error.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.PPHTrackerError

internal class SetTimeResultHandler(
        private val complete: (error: PPHTrackerError?) -> Unit
    ):
        (LinkedHashSet<Triple<String, Any?, PPHTrackerError?>>) -> Unit {
    override fun invoke(cmdResults: LinkedHashSet<Triple<String, Any?, PPHTrackerError?>>) {
        logger?.info("", "Set-time (with timezone-offset-hours-to-SG) result: $cmdResults")
        // Each triple's third slot holds that command's error. When several commands failed, only
        // the last in set order is passed on; for example, failures at the first and third entries
        // report the third.
        val errors = cmdResults.mapNotNull { it.third }
        if (errors.isNotEmpty()) {
            complete(errors.last())
            return
        }
        complete(null)
    }
}
