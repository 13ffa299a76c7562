/*
 * Carries the day to request and the server time used to resolve its date.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams
import java.util.Date

class PPHTracker2023GetDayTotalActivityCommandParams(val dayIndex: Int, val serverNow: Date) : PPHBleCommandParams()
