/*
 * Pairs a heart rate and step count with a timestamp as one time-series sample.
 */
package com.jallelin.pph.tracker.models

import com.jallelin.pph.tracker.utils.format
import java.util.Date

data class PPHStepsAndHeartRateData(
    override val datetime: Date,
    val heartRate: Int,
    val steps: Int,
) : ITimeSeriesData {
    override fun toString(): String {
        // Timestamp is printed to the second, with a literal T.
        return "StepsAndHeartRate(${datetime.format("yyyy-MM-dd'T'HH:mm:ss")}|hr:${heartRate}|steps:${steps})"
    }
}
