/*
 * Holds an action type with an optional error or received bytes; dispatch casts to subtypes for
 * their parameters.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2

import com.jallelin.pph.tracker.models.PPHTrackerError

open class PPHAxtroFit2Action(val type: ActionType) {
    var error: PPHTrackerError? = null
    var data: ByteArray? = null
}
