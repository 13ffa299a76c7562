/*
 * Common contract that each supported tracker model implements. Each data call reports through a
 * completion carrying an optional error, a list of paired step and daily-activity records, and the
 * device's MAC address.
 */
package com.jallelin.pph.tracker.coreble

import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerError
import java.util.Date

interface IPPHBleTracker {
    fun config(complete: (error: PPHTrackerError?) -> Unit)

    fun setTime(timestamp: Int, complete: (error: PPHTrackerError?, dataList: List<Pair<PPHStepsData, PPHDailyActivityData>>, macAddress: String) -> Unit)

    fun getMacAddress( complete: (error: PPHTrackerError?, dataList: List<Pair<PPHStepsData, PPHDailyActivityData>>, macAddress: String) -> Unit)

    fun getStepsAndMvpaData(days: Int, now: Date, complete: (error: PPHTrackerError?, dataList: List<Pair<PPHStepsData, PPHDailyActivityData>>, macAddress: String) -> Unit)

    fun disconnect()
}
