/*
 * Carries the Double hour offset that the set-timezone request checks and encodes.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams

data class PPHAxtroFit3SetTimezoneCommandParams(val timezoneOffsetHoursToSG: Double) : PPHBleCommandParams()
