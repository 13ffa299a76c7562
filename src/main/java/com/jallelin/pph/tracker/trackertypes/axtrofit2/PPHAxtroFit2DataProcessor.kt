/*
 * Turns raw tracker byte packets into per-day step counts and activity records.
 * processActivityRawData takes one steps packet and one list of heart-rate frames per day, with
 * index 0 being today, and builds a pair for each day. It then passes the list through the delta
 * logic with the configuration. Each heart-rate day starts with a header frame holding a date and
 * a record count, followed by frames of 6-byte records that PPHMVPACalculator turns into moderate
 * and vigorous totals. processMacAddress works on its own and pulls an uppercase MAC string out of
 * a hex-encoded response.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.models.PPHActivityData
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.trackercommon.PPHDeltaLogic
import com.jallelin.pph.tracker.trackercommon.PPHMVPACalculator
import com.jallelin.pph.tracker.utils.convertBigEndian
import com.jallelin.pph.tracker.utils.dateFormatter
import com.jallelin.pph.tracker.utils.offsetDate
import com.jallelin.pph.tracker.utils.prefixZeroIfNeeded
import com.jallelin.pph.tracker.utils.startOfToday
import com.jallelin.pph.tracker.utils.toHexString
import com.jallelin.pph.tracker.utils.toIntList
import java.text.ParseException
import java.util.Date
import kotlin.math.ceil

internal class PPHAxtroFit2DataProcessor(
        val config: PPHTrackerConfiguration
) : PPHLoggable, PPHDeltaLogic {

    fun processActivityRawData(
            days: Int,
            age: Int,
            steps: List<ByteArray>,
            heartRate: List<List<ByteArray>>,
            now: Date
    ): List<Pair<PPHStepsData, PPHDailyActivityData>>? {
        // 0: current, 1: 1 day before so on...
        if (steps.size != days || heartRate.size != days) {
            // Both lists must hold exactly days entries, and a mismatch in either returns null
            // rather than a partial result.
            logError("Processed data failed: number of days does not tally")
            return null
        }

        val activityData = mutableListOf<Pair<PPHStepsData, PPHDailyActivityData>>()
        for (i in 0 until days) {
            val step = processStepRawData(steps[i])
            // Index i is passed so that a day with unusable heart-rate data still gets a date i
            // days before today.
            val mvpa = processMvpaData(heartRate[i], i, age, now)
            activityData.add(Pair(step, mvpa))
        }

        logInfo("Processed data: count: ${activityData.size}")

        // The assembled days go through applyDeltaLogicIfNeeded with the configuration, now and
        // days, and whatever it returns is the final result.
        return applyDeltaLogicIfNeeded(activityData, config, now, days)
    }

    private fun processStepRawData(data: ByteArray): PPHStepsData {
        // Steps occupy bytes 5 to 7 of the packet, and these three values are combined by
        // convertBigEndian.
        val validDataIndices = 5..7
        var dataArr = data.toIntList()
        dataArr = dataArr.slice(validDataIndices)
        return PPHStepsData(dataArr.convertBigEndian())
    }

    private fun processMvpaData(
            data: List<ByteArray>,
            index: Int,
            age: Int,
            now: Date
    ): PPHDailyActivityData {
        // Used whenever the header date cannot be read: the start of today shifted by -index days,
        // so index 2 gives two days back.
        val fallbackDate = startOfToday(now).offsetDate(-index)
        if (data.isEmpty()) {
            return PPHDailyActivityData(fallbackDate, listOf(), 0, 0)
        }
        val dataListCollection = data.map { it.toIntList() }
        // Header bytes 3 to 5 hold the year within the century, the month and the day.
        val date = dataListCollection[0].slice(3..5).let {
            decodeDate(it) ?: fallbackDate
        }
        // Header bytes 6 and 7 give the number of records for the day.
        val dataSetCount = dataListCollection[0].slice(6..7).convertBigEndian()
        // Records are parsed only when frames follow the header and header byte 1 is not 255.
        // Otherwise the day is returned empty with the fallback date.
        if (data.size > 1 && dataListCollection[0][1] != 255) {
            // Calculate (dataSet / 3) == no of activity items
            val noOfDataFrames = ceil(dataSetCount / 3.0).toInt()
            // No of data frames
            val receivedCount = dataListCollection.size - 1
            // Example: a dataSetCount of 7 needs ceil(7/3) = 3 frames. A different frame count is
            // only logged, and every received frame is still decoded.
            if (noOfDataFrames != receivedCount) {
                logWarning("Received data count is not equal to dataSetCount parsed from first data set")
            }

            val createdActivityData = mutableListOf<PPHActivityData>()
            // Each frame after the header holds three 6-byte records, so frames must be at least
            // 20 bytes. The last frame's slots past dataSetCount hold no record and are dropped.
            dataListCollection.slice(1 until dataListCollection.size).forEach {
                createdActivityData.add(decodeActivityData(it.slice(2..7)))
                createdActivityData.add(decodeActivityData(it.slice(8..13)))
                createdActivityData.add(decodeActivityData(it.slice(14..19)))
            }
            // With 7 records over 3 frames, 9 are decoded and 2 removed. At most 2 are ever
            // removed, and a negative difference removes none.
            repeat(minOf(2, createdActivityData.size - dataSetCount)) { createdActivityData.removeAt(createdActivityData.lastIndex) }
            // A fresh calculator is created for each day, and the user's age is passed straight
            // through to it.
            val mvpaData = PPHMVPACalculator().calculateMVPA(createdActivityData, age)
            return PPHDailyActivityData(
                    date,
                    createdActivityData,
                    mvpaData.moderate,
                    mvpaData.vigorous
            )
        }
        return PPHDailyActivityData(fallbackDate, listOf(), 0, 0)
    }

    fun processMacAddress(data: ByteArray?): String? {
        if (data == null) {
            return null
        }
        val macAddr = data.toHexString()
        // Only a 32-character hex string is accepted. The first two characters are skipped, and
        // the next twelve are kept and uppercased.
        if (macAddr.length != 32) {
            return null
        }
        return macAddr.substring(2, 14).toUpperCase()
    }

    private fun decodeDate(dateArr: List<Int>): Date? {
        // Each field becomes a decimal string passed through prefixZeroIfNeeded, and "20" is
        // prepended to form yyyyMMdd. A ParseException is logged and returns null, so the caller
        // uses its fallback date.
        val year = dateArr[0].toString(10).prefixZeroIfNeeded()
        val month = dateArr[1].toString(10).prefixZeroIfNeeded()
        val day = dateArr[2].toString(10).prefixZeroIfNeeded()
        return try {
            dateFormatter("yyyyMMdd").parse("20$year$month$day")
        } catch (e: ParseException) {
            logError("Error decoding date in processRawData: $dateArr, ${e.message}")
            null
        }
    }

    /**
     * Record layout: bytes 0 and 1 are the minute of the day, byte 2 is heart rate, byte 3 is
     * unused, and bytes 4 and 5 are steps.
     */
    private fun decodeActivityData(rawArr: List<Int>): PPHActivityData {
        val steps = rawArr.slice(4..5).convertBigEndian()
        val heartRate = rawArr[2]
        val timestamp = rawArr.slice(0..1).convertBigEndian()
        return PPHActivityData(timestamp, heartRate, steps)
    }
}
