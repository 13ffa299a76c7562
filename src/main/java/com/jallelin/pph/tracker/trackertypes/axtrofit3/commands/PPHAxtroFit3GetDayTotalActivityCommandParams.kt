/*
 * Holds the day index that buildRequest writes into byte 1 of the request.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams

internal class PPHAxtroFit3GetDayTotalActivityCommandParams (
    val dayIndex: Int
) : PPHBleCommandParams()
