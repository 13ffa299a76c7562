/*
 * Carries the day index to fetch and the server time used to derive that day's expected date.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams

import java.util.Date

class PPHAxtroFit3GetSleepIntraDayDataCommandParams(dayIndex: Int, serverNow: Date) : PPHBleCommandParams() {

    val dayIndex = dayIndex
    val serverNow = serverNow
}
