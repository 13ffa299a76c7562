/*
 * Queued step or event, with optional payload bytes or failure cause.
 */
package com.jallelin.pph.tracker.trackertypes.tempox

import com.jallelin.pph.tracker.models.PPHTrackerError

open class PPHTempoXAction constructor(val type: ActionType) {

    var data: ByteArray? = null
    var error: PPHTrackerError? = null

}
