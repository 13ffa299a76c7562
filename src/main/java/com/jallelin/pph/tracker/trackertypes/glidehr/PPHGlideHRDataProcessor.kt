package com.jallelin.pph.tracker.trackertypes.glidehr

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
import com.jallelin.pph.tracker.utils.toInt
import com.jallelin.pph.tracker.utils.toIntList
import java.text.ParseException
import java.util.Date
import kotlin.math.ceil

internal class PPHGlideHRDataProcessor(val config: PPHTrackerConfiguration): PPHLoggable, PPHDeltaLogic {
    private val lastMinuteOfDay = 24 * 60 - 1

    fun processActivityRawData(
        days: Int,
        age: Int,
        steps: List<ByteArray>,
        heartRate: List<List<ByteArray>>,
        stepsHistoryList: List<List<ByteArray>>,
        now: Date
    ): List<Pair<PPHStepsData, PPHDailyActivityData>>? {
        // Every list must hold exactly one entry per day, indexed by day offset; any mismatch
        // returns null and nothing is decoded.
        return if (steps.size == days && heartRate.size == days && stepsHistoryList.size == days) {
            val data: MutableList<Pair<PPHStepsData, PPHDailyActivityData>> = mutableListOf()
            logInfo("Processed data: count: " + data.count())

            // Index 0 is today and each higher index is one day earlier, which sets the fallback
            // date in processMvpaData.
            for (i in 0 until days) {
                val stepsData = processStepRawData(steps[i])
                val stepsHistory = processStepsHistoryRawData(stepsHistoryList[i])
                val activityData = processMvpaData(heartRate[i], stepsHistory, i, age, now, stepsData.steps)
                data.add(Pair(stepsData, activityData))
            }

            applyDeltaLogicIfNeeded(data, config, now, days)
        } else {
            logError("Processed data failed: number of days does not tally")
            null
        }
    }

    fun processMacAddress(data: ByteArray?): String? {
        if (data == null) {
            return null
        }

        val rawData = data.toHexString()
        // Characters 4 until 16 of the hex string are kept, skipping the first two bytes; anything
        // of 16 characters or fewer gives null.
        if (rawData.length <= 16) {
            return null
        }

        return rawData.substring(4, 16)
    }

    // Bytes data: 5 till 7 is steps count
    // Returns PPHStepsData with total steps count.
    private fun processStepRawData(data: ByteArray): PPHStepsData {
        // Three bytes read big-endian, so 0x01 0x00 0x00 gives 65536 steps.
        val rawArr = data.toIntList().slice(5..7).convertBigEndian()
        return PPHStepsData(rawArr)
    }

    // Returns hash map with minute of day as key, and cumulative steps for this time index.
    private fun processStepsHistoryRawData(data: List<ByteArray>): HashMap<Int, Int> {
        var cumulativeSteps = 0
        var previousMinutesCount = 0
        val stepHistoryDict = HashMap<Int, Int>()

        val stepsHistoryRawList = data.map { it.toIntList() }

        // Each entry stores its cumulative step count at its minute of day.
        // When the gap to the previous entry is more than 15 minutes, the skipped
        // 15-minute slots keep the previous cumulative count.

        for (stepsHistoryRaw in stepsHistoryRawList){
            // Byte 5 is the 15-minute slot index and bytes 9 and 10 hold the entry's step count,
            // least significant byte first.
            val nextMinutesCount = convertStepHistoryTimeIndexToMinutesOfDay(stepsHistoryRaw[5])
            val gap = nextMinutesCount - previousMinutesCount;
            // Example: previous minute 30, next minute 90 gives gap 60, gapAmount 45 and range 3,
            // so minutes 45, 60 and 75 keep the old total. A gap under 30 gives range 0 and no
            // filler.
            if (gap > 15) {
                // lets calculate the gaps
                val gapAmount = gap - 15  // minus 15 because, if have gap so minutes have at least +/- 15 difference.
                val range = gapAmount / 15; // every 15 minutes = 1 steps history count
                for (index in 1..range) {
                    val minutesCount = previousMinutesCount + (index * 15)
                    stepHistoryDict[minutesCount] = cumulativeSteps
                }
                cumulativeSteps += calculateStepCount(stepsHistoryRaw.subList(9, 11))
                stepHistoryDict[nextMinutesCount] = cumulativeSteps
            } else {
                cumulativeSteps += calculateStepCount(stepsHistoryRaw.subList(9, 11))
                stepHistoryDict[nextMinutesCount] = cumulativeSteps
            }
            previousMinutesCount = nextMinutesCount
        }

        // Every 15 minutes equals 1 Index. The slots after the last entry
        // keep the final cumulative count until the end of the day.
        for ( index in previousMinutesCount..1455 step 15 ) {
            stepHistoryDict[index] = cumulativeSteps
        }
        return stepHistoryDict
    }

    // In steps history, Reversing first and second byte is needed to get the step value
    private fun calculateStepCount(values: List<Int>): Int {
        // Little-endian pair: [0x34, 0x12] gives 0x12 * 256 + 0x34 = 4660. The list needs at least
        // two values.
        val splitValues = values.chunked(1)
        return  splitValues[1][0] * 256 + splitValues[0][0]
    }

    // First data set: 3 till 5 is date (year / month / day) YY-MM-DD
    //                 6 till 7 is total data set count
    // Following data sets each contain 3 activity entries.
    // Returns PPHDailyActivityData with the decoded activity data and its MVPA
    private fun processMvpaData(
        rawDataSet: List<ByteArray>,
        stepsHistoryDict: HashMap<Int, Int>,
        index: Int,
        age: Int,
        now: Date,
        todayStepsCount: Int
    ): PPHDailyActivityData {
        val rawData = rawDataSet.map { it.toIntList() }
        val queryDate = now.startOfToday().offsetDate(-index);
        if (rawData.isEmpty()) return PPHDailyActivityData(queryDate, emptyList(), 0, 0)

        val firstData = rawData[0]
        // The decoded date is preferred and queryDate is only used when parsing fails. The early
        // returns use queryDate.
        val date = decodeDate(firstData.slice(3..5)) ?: queryDate
        val totalDataSetCount = firstData.slice(6..7).convertBigEndian()

        // if only the first data set was received, there is no activity data.
        if (rawDataSet.size <= 1) return PPHDailyActivityData(queryDate, emptyList(), 0, 0)

        // Each following packet carries three entries, so 7 entries should arrive as 3 packets. A
        // mismatch is only logged and decoding goes on.
        if (ceil(totalDataSetCount / 3.0).toInt() != rawDataSet.size - 1) {
            logWarning("Received data count is not equal to dataSetCount parsed from first data set")
        }

        val activityData: MutableList<PPHActivityData> = mutableListOf()
        // Each packet needs at least 20 values. The last packet's slots past totalDataSetCount
        // hold no record and are dropped.
        for (data in rawData.slice(1 until rawData.size)) {
            // each data contains 3 entries:
            // 2 till 7, 8 till 13, 14 till 19
            activityData.add(decodeActivityData(data.slice(2..7), stepsHistoryDict))
            activityData.add(decodeActivityData(data.slice(8..13), stepsHistoryDict))
            activityData.add(decodeActivityData(data.slice(14..19), stepsHistoryDict))
        }
        repeat(minOf(2, activityData.size - totalDataSetCount)) { activityData.removeAt(activityData.lastIndex) }

        // Starts at 0, so entries with no steps leave the maximum at 0.
        val latestActivityDataSteps = activityData.fold(0) { maxSteps, data -> maxOf(maxSteps, data.steps) }

        // if there are more steps today than in the activity data, record that time and step as current
        if (todayStepsCount > latestActivityDataSteps) {
            // Reaching here means at least one packet, of which at most two entries are dropped,
            // which is why last() cannot fail.
            if (index == 0) {
                // today
                val timestamp = now.toInt()
                activityData.add(PPHActivityData(timestamp, 0, todayStepsCount))
            } else {
                // all other days
                val lastMinuteTimestamp = activityData.last().timestamp + 5
                // Capped at minute 1439: a last entry at 1437 plus 5 would give 1442, so 1439 is
                // used.
                val cappedTimestamp = if (lastMinuteTimestamp > lastMinuteOfDay) lastMinuteOfDay else lastMinuteTimestamp
                activityData.add(PPHActivityData(cappedTimestamp, 0, todayStepsCount))
            }
        }

        val mvpaCalculator = PPHMVPACalculator()
        val mvpa = mvpaCalculator.calculateMVPA(activityData, age)
        return PPHDailyActivityData(date, activityData, mvpa.moderate, mvpa.vigorous)
    }

    // Returns Date object from bytes
    private fun decodeDate(dateArr: List<Int>): Date? {
        // Each byte's hex digits are read as decimal digits, so 0x12 becomes "12". The year gets
        // the prefix "20".
        var year = dateArr[0].toString(16)
        year = year.prefixZeroIfNeeded()

        var month = dateArr[1].toString(16)
        month = month.prefixZeroIfNeeded()

        var dayOfMonth = dateArr[2].toString(16)
        dayOfMonth = dayOfMonth.prefixZeroIfNeeded()

        return try {
            dateFormatter("yyyyMMdd").parse("20$year$month$dayOfMonth")
        } catch (e: ParseException) {
            logError("Error decoding date in processRawData: $dateArr")
            null
        }
    }

    // Returns singular PPHActivityData struct from raw values
    private fun decodeActivityData(rawArr: List<Int>, stepsHistoryDict: HashMap<Int, Int>): PPHActivityData {
        // Entry layout: bytes 0 and 1 give the minute of day big-endian, byte 2 gives heart rate.
        val heartRate = rawArr[2]
        val timestamp = rawArr.slice(0..1).convertBigEndian()
        val cumulativeMinuteStepsHistory = stepsHistoryDict.mostRecentStepHistory(timestamp);
        return PPHActivityData(timestamp, heartRate, cumulativeMinuteStepsHistory)
    }

    // Return cumulative step from step history dictionary, return the closest index
    private fun HashMap<Int, Int>.mostRecentStepHistory(time: Int): Int {
        // Rounds down to the start of the 15-minute slot, so minute 67 looks up 60. A missing slot
        // gives 0.
        val key: Int= time / 15 * 15
        return this[key] ?: 0;
    }
    // time index counts 15-minute slots (1 day is equal to 96 * 15 minutes == 24hrs)
    private fun convertStepHistoryTimeIndexToMinutesOfDay(index: Int): Int {
        return index * 15
    }
}
