package com.jallelin.pph.tracker.trackertypes.careeach

/**
 * In config, date holds the server time after narrowing with toInt().
 */
data class PPHCareeachHRTimeAction(val date: Int) : PPHCareeachHRAction(ActionType.TIME)
