/*
 * Describes one device; its MAC address may be absent (null).
 */
package com.jallelin.pph.tracker.models

data class PPHDeviceModel(
    val deviceId: String,

    val manufacturer: String,
    val model: String,
    val customName: String,
    val macAddress: String?,
)
