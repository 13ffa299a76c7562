package com.jallelin.pph.tracker.models

data class PPHMVPASession(
    val compensation: Int = 5,
    val data: List<PPHActivityData>,
) {
    /**
     * Calculate the length of this session based on its data.
     * The compensation is added to the span between the first and last data points.
     */
    fun calculateDuration(): Int {
        // Empty and single-point sessions count as 0, without the compensation, since there is no
        // span.
        return if (data.size > 1) {
            (data.last().timestamp - data.first().timestamp) + compensation
        } else {
            0
        }
    }

    /**
     * A session is potential fraud if all of its data has the same heart rate
     */
    fun isPotentialFraud(): Boolean {
        // An empty session is never flagged as potential fraud.
        if (data.isEmpty()) return false
        val hr = data[0].heartRate
        return data.filter {
            it.heartRate == hr
        }.size == data.size
    }
}
