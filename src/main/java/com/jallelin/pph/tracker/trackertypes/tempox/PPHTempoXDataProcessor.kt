/*
 * Turns raw tracker packets into per-day step and activity records. processActivityRawData goes
 * through the day indexes from zero, pairs each day's step packet with that day's heart-rate
 * packets, and passes the list to applyDeltaLogicIfNeeded. Day index i stands for i days before
 * the start of today. processMacAddress separately pulls a MAC string out of one 20-byte reply.
 */
package com.jallelin.pph.tracker.trackertypes.tempox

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

class PPHTempoXDataProcessor(val config: PPHTrackerConfiguration): PPHLoggable, PPHDeltaLogic {
    /**
     * Returns null, before decoding any packet, when either list's length differs from days.
     */
    fun processActivityRawData(days: Int, age: Int, steps: List<ByteArray>, heartRate: List<List<ByteArray>>, now: Date):
            List<Pair<PPHStepsData, PPHDailyActivityData>>? {
        // validate.... days must tally with steps & heartRate...

        if (steps.size != days || heartRate.size != days) {
            logError("Processed data failed: number of days does not tally")
            return null
        }

        val result = mutableListOf<Pair<PPHStepsData, PPHDailyActivityData>>()

        for (day in 0 until days) {
            val stepsData = processStepRawData(steps[day], day)
            val heartData = processMvpaData(heartRate[day], day, age, now)
            result.add(stepsData to heartData)
        }

        logInfo("Processed data: count: ${result.size}")

        return applyDeltaLogicIfNeeded(result, config, now, days)
    }

    fun processMacAddress(data: ByteArray?): String? {
        if (data == null) return null

        val str = data.toHexString()
        // Accepts only a 20-byte reply, which gives two hex characters per byte.
        if (str.length != 40) return null

        // Drops the first byte and the last three, keeping 32 characters. The filter then keeps
        // the second character of each pair, giving 16.
        val mac = str.substring(2 .. 33)
        return mac.filterIndexed { index, _ -> index % 2 == 1 }
    }

    private fun processStepRawData(data: ByteArray, index: Int): PPHStepsData {
        val arr: List<Int> = data.toIntList()

        // Today's packet, index 0, holds the count in bytes 1 to 3 and older days hold it in bytes
        // 5 to 7. For example, 00 12 34 gives 4660 steps.
        val slice = when (index) {
            0 -> arr.slice(1 .. 3)
            else -> arr.slice(5 .. 7)
        }

        return PPHStepsData(slice.convertBigEndian())
    }

    private fun processMvpaData(data: List<ByteArray>, index: Int, age: Int, now: Date): PPHDailyActivityData {
        // This date is used when the header date can't be decoded or the day has no records.
        val reference = now.startOfToday().offsetDate(-index)

        if (data.isEmpty()) return PPHDailyActivityData(reference, emptyList(), 0, 0)

        val arr: List<List<Int>> = data.map { it.toIntList() }

        val dateArr = arr[0].slice(3 .. 5)
        val date = decodeDate(dateArr) ?: reference

        // This is the number of records the device reports. Each following packet carries up to
        // three.
        val dataSetCount = arr[0].slice(6 .. 7).convertBigEndian()

        // A header with no record packets gives an empty day at the reference date, not at the
        // decoded date.
        if (data.size <= 1) return PPHDailyActivityData(reference, emptyList(), 0, 0)

        // A mismatch is only logged, and decoding goes on with the packets received. For example,
        // 7 records need ceil(7/3) = 3 packets.
        if (ceil(dataSetCount / 3.0).toInt() != data.count() - 1) {
            logWarning("Received data count is not equal to dataSetCount parsed from first data set")
        }

        val dataSet: MutableList<PPHActivityData> = mutableListOf()
        // All three record slots are decoded from every packet, so a packet shorter than 20 bytes
        // throws. The last packet's slots past dataSetCount hold no record and are dropped.
        for (d in arr.slice(1 until arr.count())) {
            dataSet.add(decodeActivityData(d.slice(2..7)))
            dataSet.add(decodeActivityData(d.slice(8..13)))
            dataSet.add(decodeActivityData(d.slice(14..19)))
        }
        // 7 records in 3 packets decode 9 slots, so two are removed. At most two are ever removed,
        // and none when the count reaches the slot count.
        repeat(minOf(2, dataSet.size - dataSetCount)) { dataSet.removeAt(dataSet.lastIndex) }

        val mvpa = PPHMVPACalculator().calculateMVPA(dataSet, age)
        return PPHDailyActivityData(date, dataSet, mvpa.moderate, mvpa.vigorous)
    }

    private fun decodeDate(dateArr: List<Int>): Date? {
        val year = dateArr[0].toString(16).prefixZeroIfNeeded()
        val mm = dateArr[1].toString(16).prefixZeroIfNeeded()
        val dd = dateArr[2].toString(16).prefixZeroIfNeeded()

        return try {
            // Printing each byte in hex gives back its decimal digits, so 0x23, 0x07, 0x05 become
            // 20230705.
            dateFormatter("yyyyMMdd").parse("20$year$mm$dd")
        } catch (ex: ParseException) {
            logError("Error decoding date in processRawData: $dateArr")
            null
        }
    }

    /**
     * Record layout: bytes 0–1 hold the minute of the day, byte 2 the heart rate and bytes 4–5 the
     * steps. Byte 3 is not read.
     */
    private fun decodeActivityData(rawArr: List<Int>): PPHActivityData {
        val steps = rawArr.slice(4..5).convertBigEndian()
        val heartRate = rawArr[2]
        // For example, bytes 0x02 and 0x1C give 540.
        val timestamp = rawArr.slice(0..1).convertBigEndian()

        return PPHActivityData(timestamp, heartRate, steps)
    }

}
