/*
 * Base action with a fixed type and optional received bytes or error; subclasses add command
 * parameters.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit

import com.jallelin.pph.tracker.models.PPHTrackerError

open class PPHAxtroFitAction(actionType: ActionType) {
    val type: ActionType = actionType
    var data : ByteArray? = null
    var error : PPHTrackerError? = null
}
