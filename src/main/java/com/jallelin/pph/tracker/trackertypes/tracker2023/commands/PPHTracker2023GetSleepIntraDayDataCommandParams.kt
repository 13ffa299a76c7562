/*
 * Holds the day selector sent in the request and the server time used to pick the sleep date.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams
import java.util.Date

class PPHTracker2023GetSleepIntraDayDataCommandParams(
    val dayIndex: Int,
    val serverNow: Date
) : PPHBleCommandParams()
