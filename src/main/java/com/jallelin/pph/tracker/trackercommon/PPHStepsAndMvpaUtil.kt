/*
 * Turns per-sample step and heart-rate readings plus per-day step totals into one (steps, daily
 * activity) pair per date. It can then pad that list to a fixed window of recent days.
 * parseStepsAndMvpaData groups samples by yyyy-MM-dd and merges those dates with the dates of the
 * day totals. It then computes moderate and vigorous minutes per day with PPHMVPACalculator.
 * fillGapsWithEmpty takes that output and fills in zeroed days.
 */
package com.jallelin.pph.tracker.trackercommon

import com.jallelin.pph.tracker.getLogger
import com.jallelin.pph.tracker.models.DayTotalActivityData
import com.jallelin.pph.tracker.models.PPHActivityData
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHMVPA
import com.jallelin.pph.tracker.models.PPHStepsAndHeartRateData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.utils.addDays
import com.jallelin.pph.tracker.utils.format
import com.jallelin.pph.tracker.utils.getMinsOfDay
import com.jallelin.pph.tracker.utils.toDate
import java.util.Date

internal fun parseStepsAndMvpaData(
    dayTotalActivities: List<DayTotalActivityData>,
    stepsAndHeartRateItems: List<PPHStepsAndHeartRateData>,
    age: Int,
    version: MvpaCalculationVersion,
): List<Pair<PPHStepsData, PPHDailyActivityData>> {
    // group by date
    val groupByDate = stepsAndHeartRateItems.groupBy { it.datetime.format("yyyy-MM-dd") }

    // Day-total dates come first, then sample dates in first-seen order, so this order is also the
    // order of the returned list.
    val allDates = (dayTotalActivities.map { it.date } + groupByDate.keys).distinct()
    val validDates = allDates.filter { it.toDate("yyyy-MM-dd") != null }

    // A bad date is only logged and then dropped, so parsing goes on for the other days.
    if (validDates.size != allDates.size) {
        getLogger()?.error(
            "",
            "Invalid date (yyyy-MM-dd) found in result list: $allDates"
        )
    }

    val mvpaCalculator = PPHMVPACalculator()

    // When two day totals share a date, only the first one's totalSteps is used.
    return validDates.map { date ->
        val activityDataItems = groupByDate[date] ?: listOf()
        val activityDataList = activityDataItems.map {
            PPHActivityData(
                getMinsOfDay(it.datetime),
                it.heartRate,
                it.steps,
            )
        }
        // calculate MVPA
        val mvpa = if (activityDataList.isEmpty()) {
            // A day that has a total but no samples gets zero minutes, and the calculator is not
            // called for it.
            PPHMVPA(0, 0)
        } else {
            mvpaCalculator.calculateMVPA(activityDataList, age, 10, version)
        }

        // find steps for that date
        val steps = dayTotalActivities.firstOrNull { it.date == date }?.totalSteps ?: 0
        // return as pair
        return@map PPHStepsData(
            steps
        ) to PPHDailyActivityData(
            date.toDate("yyyy-MM-dd")!!,
            activityDataList,
            mvpa.moderate,
            mvpa.vigorous
        )
    }
}

/**
 * Returns exactly daysToSync entries, newest first, where entry i is serverNow minus i days; for
 * example, 3 gives today, yesterday and the day before. Items outside that window are dropped, and
 * a daysToSync of zero or less gives an empty list.
 */
internal fun fillGapsWithEmpty(
    items: List<Pair<PPHStepsData, PPHDailyActivityData>>,
    serverNow: Date,
    daysToSync: Int,
): List<Pair<PPHStepsData, PPHDailyActivityData>> {
    val resultItems = mutableListOf<Pair<PPHStepsData, PPHDailyActivityData>>()
    for (i in 0 until daysToSync) {
        val date = serverNow.addDays(-i).format("yyyy-MM-dd")
        // Dates are compared as formatted strings, so the time of day in the stored Date doesn't
        // matter; if several items match, the first one wins.
        var item = items.find { it.second.date.format("yyyy-MM-dd") == date }

        if (item == null) {
            // Fill empty data
            item = PPHStepsData(steps = 0) to PPHDailyActivityData(date.toDate("yyyy-MM-dd")!!, listOf(), 0, 0)
        }

        resultItems.add(item)
    }
    return resultItems
}
