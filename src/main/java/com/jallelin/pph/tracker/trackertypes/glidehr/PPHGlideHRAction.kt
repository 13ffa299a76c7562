/*
 * Carries one dispatched step's type, plus any bytes received for it or the error that stopped the
 * run.
 */
package com.jallelin.pph.tracker.trackertypes.glidehr

import com.jallelin.pph.tracker.models.PPHTrackerError

open class PPHGlideHRAction(
    val type: ActionType
) {
    var data: ByteArray? = null

    var error: PPHTrackerError? = null
}
