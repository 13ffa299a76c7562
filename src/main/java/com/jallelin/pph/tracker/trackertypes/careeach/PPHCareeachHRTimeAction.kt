package com.jallelin.pph.tracker.trackertypes.careeach

/**
 * In config, date holds the server time.
 */
data class PPHCareeachHRTimeAction(val date: Int) : PPHCareeachHRAction(ActionType.TIME)
