/*
 * Holds the single Int date value for the set-time command parameters.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams

data class PPHAxtroFit3SetTimeCommandParams(val date: Int) : PPHBleCommandParams()
