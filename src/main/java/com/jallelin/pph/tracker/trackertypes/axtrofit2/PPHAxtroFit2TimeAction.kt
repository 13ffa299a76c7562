/*
 * Action carrying an Int timestamp, tagged with the TIME type.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2

internal data class PPHAxtroFit2TimeAction(val date: Int): PPHAxtroFit2Action(ActionType.TIME) {

}
