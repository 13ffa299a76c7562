/*
 * Immutable value pairing a tracker's name with its stored identifier.
 */
package com.jallelin.pph.tracker

data class PPHTrackerDevice(val name: String, val identifier: String) {
}
