package com.jallelin.pph.tracker.trackertypes.ixsanex

import com.ixsanex.sdk.model.DailyActivity
import com.ixsanex.sdk.model.RawHeartRateData
import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.models.PPHActivityData
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.trackercommon.PPHMVPACalculator
import java.util.Date

class PPHIxsanexDataProcessor: PPHLoggable {
    val calculator = PPHMVPACalculator()

    /**
     * Maps an Ixsanex activity history to PPHStepsData.
     *
     * @param ixsanexActivityHistory The Ixsanex activity history to map.
     * @return The mapped PPHStepsData.
     */
    fun mapIxsanexActivityHistoryToSteps(
        ixsanexActivityHistory: DailyActivity?,
    ): PPHStepsData {
        // A missing history gives 0 steps, the same result as a day with no steps recorded.
        return if (ixsanexActivityHistory != null) {
            PPHStepsData(
                steps = ixsanexActivityHistory.steps,
            )
        } else {
            // When we can't get Ixsanex data, default to 0 steps
            PPHStepsData(
                steps = 0,
            )
        }
    }

    /**
     * Maps Ixsanex heart rate data to PPHDailyActivityData.
     *
     * @param ixsanexHeartRateData The Ixsanex heart rate data to map.
     * @param date The date for which the data is being mapped.
     * @param totalSteps The total steps for the day.
     * @param age The age of the user.
     * @return The mapped PPHDailyActivityData.
     */
    fun mapIxsanexHeartRateDataToPPHDailyActivityData(
        ixsanexHeartRateData: RawHeartRateData?,
        date: Date,
        totalSteps: Int,
        age: Int,
    ): PPHDailyActivityData {
        if (ixsanexHeartRateData != null) {
            // Every sample gets the day's total step count, not the steps for its own minute.
            // Samples without a heart rate are left out.
            return ixsanexHeartRateData.heartRate.mapNotNull {
                PPHActivityData(
                    timestamp = it.timeStamp.mapIxsanexHeartRateTimestampToMinOfDay(),
                    heartRate = it.hr ?: return@mapNotNull null,
                    steps = totalSteps,
                )
            }.let {
                val mvpa = calculator.calculateMVPA(
                    data = it,
                    age = age,
                )
                PPHDailyActivityData(
                    date = date,
                    mvpa = mvpa.moderate,
                    vigorousMvpa = mvpa.vigorous,
                    dataList = it,
                )
            }
        } else{
            // No heart rate data gives zero moderate and vigorous minutes and no samples, rather
            // than an error.
            return PPHDailyActivityData(
                date = date,
                mvpa = 0,
                vigorousMvpa = 0,
                dataList = listOf(),
            )
        }
    }

    /**
     * Maps an Ixsanex heart rate timestamp to the minute of the day.
     *
     * @receiver The Ixsanex heart rate timestamp.
     * @return The minute of the day.
     */
    private fun String.mapIxsanexHeartRateTimestampToMinOfDay(): Int {
        // Expects "HH:MM"; "08:30" gives 8 * 60 + 30 = 510. Fields after the second are ignored. A
        // value without a colon throws IndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        val fields = this.split(":")
        val hourMinutes = fields[0].toInt() * 60
        val minutes = fields[1].toInt()

        return hourMinutes + minutes
    }
}
