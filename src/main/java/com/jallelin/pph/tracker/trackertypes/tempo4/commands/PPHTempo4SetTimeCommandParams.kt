/*
 * Inputs for the set-time command: seconds since the Unix epoch and an optional hour offset.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams

data class PPHTempo4SetTimeCommandParams(val unixTimestamp: Int, val timezoneOffsetHoursToSG: Double?)
  : PPHBleCommandParams()
