/*
 * Holds the day index and server time for the heart-rate command.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams
import java.util.Date

internal class PPHTracker2023GetHeartRateCommandParams(val dayIndex: Int, val serverNow: Date) :
    PPHBleCommandParams()
