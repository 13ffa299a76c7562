/*
 * Day index for the request, and server time used to compute its date.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams
import java.util.Date

internal class PPHAxtroFit3GetHeartRateCommandParams (
    val dayIndex: Int,
    val serverNow: Date
) : PPHBleCommandParams()
