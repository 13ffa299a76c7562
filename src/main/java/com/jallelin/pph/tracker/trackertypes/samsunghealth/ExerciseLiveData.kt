/*
 * Mutable data class holding one set of exercise readings, compared and copied field by field.
 */
package com.jallelin.pph.tracker.trackertypes.samsunghealth

data class ExerciseLiveData(
    var start_time: Long,
    var heart_rate: Float,
    var cadence: Float,
    var count: Int,
    var power: Float,
    var speed: Float,
    var distance: Float
)
