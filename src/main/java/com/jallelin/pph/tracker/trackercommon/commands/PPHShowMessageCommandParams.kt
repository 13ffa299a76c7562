package com.jallelin.pph.tracker.trackercommon.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams

/**
 * The message is cut to 240 UTF-8 bytes and sent in 16-byte chunks.
 */
data class PPHShowMessageCommandParams(
    val message: String,
) : PPHBleCommandParams()
