/*
 * Response to a sent command, carrying only an optional tracker error.
 */
package com.jallelin.pph.tracker.models

data class SendCommandResponse(override var error: PPHTrackerError?) : PPHBleCommandResponse(error)
