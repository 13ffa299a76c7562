/*
 * Holds a battery reading: the level and whether it is charging.
 */
package com.jallelin.pph.tracker.models

data class PPHBatteryStatus(val batteryLevel: Int, val isCharging: Boolean)
