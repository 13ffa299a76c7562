/*
 * Groups one day's activity samples with its two activity totals.
 */
package com.jallelin.pph.tracker.models

import com.jallelin.pph.tracker.utils.format
import java.util.Date

data class PPHDailyActivityData(
    val date: Date,
    val dataList: List<PPHActivityData>,
    val mvpa: Int,
    val vigorousMvpa: Int,
) {
    override fun toString(): String {
        // Only the calendar day is printed, so time of day is dropped.
        return "DailyActivity(${date.format("yyyy-MM-dd")}|mvpaMins:${mvpa}|vigorousMins:${vigorousMvpa}|dataList:${dataList})"
    }
}
