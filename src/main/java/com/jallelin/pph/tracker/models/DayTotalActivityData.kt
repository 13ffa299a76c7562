/*
 * Holds one day's activity totals from the tracker, with defaults for every field except distance
 * and totalPercentageCompletion, which are nullable and must be passed.
 */
package com.jallelin.pph.tracker.models

data class DayTotalActivityData constructor(
    val index: Int = 0,
    val date: String = "",
    val totalSteps: Int = 0,
    val activityTime: Int = 0,
    val calories: Int = 0,
    val minHeartRate: Int = 0,
    val maxHeartRate: Int = 0,
    val distance: Int?,
    val totalPercentageCompletion: Int?
) {
    /**
     * Fields are separated by pipes, and an absent distance or completion prints as null.
     */
    override fun toString(): String {
        return "DayTotalActivity(" +
                "$index|" +
                "date:$date|" +
                "totalSteps:$totalSteps|" +
                "activityTime:$activityTime|" +
                "calories:$calories|" +
                "minHr:$minHeartRate|" +
                "maxHr:$maxHeartRate|" +
                "distance:$distance|" +
                "totalPercentageCompletion:$totalPercentageCompletion)"
    }
}
