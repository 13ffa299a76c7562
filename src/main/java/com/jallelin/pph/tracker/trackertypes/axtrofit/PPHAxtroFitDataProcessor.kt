/*
 * Turns raw tracker packets into per-day step counts and activity records. processActivityRawData
 * takes step packet i and heart-rate set list i for each requested day, decodes them, and passes
 * the pairs to applyDeltaLogicIfNeeded from PPHDeltaLogic. Entry i is dated i days before now when
 * its own date is missing or can't be read. processMacAddress works on its own packet and shares
 * no state with the rest.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit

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

class PPHAxtroFitDataProcessor(val config: PPHTrackerConfiguration): PPHLoggable, PPHDeltaLogic {

    fun processActivityRawData(
        days: Int,
        age: Int,
        steps: List<ByteArray>,
        heartRate: List<List<ByteArray>>,
        now: Date
    ): List<Pair<PPHStepsData, PPHDailyActivityData>>? {
        // Both lists need exactly one entry per requested day; on any mismatch nothing is decoded
        // and null is returned.
        if (steps.size != days || heartRate.size != days) {
            logError("Processed data failed: number of days does not tally")
            return null
        }

        val processedData = mutableListOf<Pair<PPHStepsData, PPHDailyActivityData>>()

        // The loop index is also the day offset: entry 0 is taken as today and entry i as i days
        // back.
        for (i in 0 until days) {
            val stepData = processStepRawData(steps[i])
            val activityData = processMvpaData(heartRate[i], i, age, now)

            processedData += stepData to activityData
        }

        logInfo("Processed data: count: ${processedData.size}")

        // Callers receive the list as returned by applyDeltaLogicIfNeeded, which also gets the
        // configuration, now and the day count.
        return applyDeltaLogicIfNeeded(
            processedData,
            config,
            now,
            days
        )
    }

    fun processStepRawData(
        data: ByteArray
    ): PPHStepsData {
        val intList = data.toIntList()
        // Steps are the three values at indices 5 to 7, read big-endian; a packet shorter than
        // eight bytes makes slice throw.
        val stepArr = intList.slice(5..7)
        return PPHStepsData(steps = stepArr.convertBigEndian())
    }

    fun processMacAddress(
        data: ByteArray?
    ): String? {
        if (data == null) { return null }
        val hexString = data.toHexString()

        // Drops the first two hex characters and returns the next twelve in upper case; a string
        // of 14 characters or fewer gives null.
        return if (hexString.length <= 14) null else
            hexString.substring(2, 14).uppercase()
    }

    private fun processMvpaData(
        data: List<ByteArray>,
        index: Int,
        age: Int,
        now: Date
    ): PPHDailyActivityData {
        val today = startOfToday(now)
        // Midnight of today moved back index days, used when the day has no records or its date
        // can't be decoded.
        val fallbackDate = today.offsetDate(-index)

        if (data.isEmpty()) {
            return PPHDailyActivityData(
                date = fallbackDate,
                dataList = emptyList(),
                mvpa = 0,
                vigorousMvpa = 0
            )
        }

        val intDataSets = data.map { it.toIntList() }
        val firstDataSet = intDataSets[0]

        val dateFromFirstDataSet = decodeDate(firstDataSet.slice(3..5)) ?: fallbackDate
        // The first set is a header: values 3–5 hold year (after 2000), month and day, and values
        // 6–7 hold the record count, big-endian.
        val dataSetCount = firstDataSet.slice(6..7).convertBigEndian()

        val requiresTwoDataSets = data.isNotEmpty() && firstDataSet[1] != 255

        // A lone header, or a header whose second value is 255, yields an empty day with zero MVPA
        // and the fallback date.
        if (data.size <= 1 || !requiresTwoDataSets) {
            return PPHDailyActivityData(
                date = fallbackDate,
                dataList = emptyList(),
                mvpa = 0,
                vigorousMvpa = 0
            )
        }

        // Three records fit in each following set, so a count of 7 expects ceil(7/3) = 3 sets
        // after the header; a mismatch is only logged and decoding goes on with the sets that
        // arrived.
        if (ceil(dataSetCount / 3.0) != (data.size - 1).toDouble()) {
            logWarning("Received data count is not equal to dataSetCount parsed from first data set")
        }

        val otherDataSets = intDataSets.slice(1 until intDataSets.size)

        val activities = arrayListOf<PPHActivityData>()

        // Each following data set carries three 6-byte activity records
        otherDataSets.forEach {
            // Each following set needs at least 20 values, or slice throws.
            activities.add(decodeActivityData(it.slice(2..7)))
            activities.add(decodeActivityData(it.slice(8..13)))
            activities.add(decodeActivityData(it.slice(14..19)))
        }
        // The last set's slots past dataSetCount (a count of 7 leaves two) hold no record.
        repeat(minOf(2, activities.size - dataSetCount)) { activities.removeAt(activities.lastIndex) }

        // The moderate and vigorous totals come from PPHMVPACalculator, computed from the kept
        // records and the user's age.
        val mvpa = PPHMVPACalculator().calculateMVPA(activities, age)
        return PPHDailyActivityData(
            date = dateFromFirstDataSet,
            dataList = activities,
            mvpa = mvpa.moderate,
            vigorousMvpa = mvpa.vigorous
        )
    }

    private fun decodeDate(dateArr: List<Int>): Date? {
        val y = dateArr[0].toString().prefixZeroIfNeeded()
        val m = dateArr[1].toString().prefixZeroIfNeeded()
        val d = dateArr[2].toString().prefixZeroIfNeeded()
        return try {
            // The three values become text, go through prefixZeroIfNeeded and are parsed as
            // yyyyMMdd behind "20"; a ParseException is logged and yields null, so the caller uses
            // the fallback date.
            dateFormatter("yyyyMMdd").parse("20$y$m$d")
        } catch (e: ParseException) {
            logError("Error decoding date in processRawData: $dateArr, ${e.message}")
            null
        }
    }

    private fun decodeActivityData(rawArr: List<Int>): PPHActivityData {
        // Record layout, read into PPHActivityData: the minute of the day in bytes 0–1, the heart rate
        // in byte 2, the day's steps so far in bytes 4–5, both pairs big-endian.
        val steps = rawArr.slice(4..5).convertBigEndian()
        val heartRate = rawArr[2]
        val timestamp = rawArr.slice(0..1).convertBigEndian()
        return PPHActivityData(
            timestamp,
            heartRate,
            steps
        )
    }
}
