package com.jallelin.pph.tracker.trackercommon.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams

/**
 * Holds the password as a hex string, which PPHSendPasswordCommand decodes into request bytes.
 */
data class PPHSendPasswordCommandParams(
    val passwordInHex: String
) : PPHBleCommandParams()
