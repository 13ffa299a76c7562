/*
 * Pairs a fixed ActionType with mutable data and error fields, both null until set.
 */
package com.jallelin.pph.tracker.trackertypes.careeach

import com.jallelin.pph.tracker.models.PPHTrackerError

open class PPHCareeachHRAction(
    val type: ActionType
) {
    var data: ByteArray? = null
    var error: PPHTrackerError? = null
}
