/*
 * Turns raw packets read from a heart-rate tracker into per-day step totals and activity records.
 * processActivityRawData is the entry point. It checks that both lists hold one entry per day and
 * that every packet has the expected length. It then decodes each day's step packet and heart-rate
 * packets side by side and passes the pairs to applyDeltaLogicIfNeeded. Day index 0 is today, and
 * each higher index is one day earlier.
 */
package com.jallelin.pph.tracker.trackertypes.careeach

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.models.PPHActivityData
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.trackercommon.PPHDeltaLogic
import com.jallelin.pph.tracker.trackercommon.PPHMVPACalculator
import com.jallelin.pph.tracker.utils.dateFormatter
import com.jallelin.pph.tracker.utils.offsetDate
import com.jallelin.pph.tracker.utils.startOfToday
import com.jallelin.pph.tracker.utils.toHexString
import com.jallelin.pph.tracker.utils.toIntList

import java.text.ParseException
import java.util.Date
import kotlin.math.pow

class PPHCareeachHRDataProcessor(val config: PPHTrackerConfiguration): PPHLoggable, PPHDeltaLogic {

    /**
     * True when the first int equals any of the three marker values; the start and end checks
     * below each match one of them.
     */
    fun isValidMvpaPoint(data: List<Int>): Boolean {
        return data[0] == 0xAA || data[0] == 0xBB || data[0] == 0xCC
    }

    fun isMvpaStartPoint(data: List<Int>): Boolean {
        return data[0] == 0xAA
    }

    fun isMvpaEndPoint(data: List<Int>): Boolean {
        return data[0] == 0xCC
    }

    fun processActivityRawData(
        days: Int,
        age: Int,
        steps: List<ByteArray>,
        heartRate: List<List<ByteArray>>,
        now: Date
    ): List<Pair<PPHStepsData, PPHDailyActivityData>>? {

        // Both lists must hold exactly one entry per requested day, otherwise the whole read is
        // rejected with null rather than processed in part.
        if(steps.size != days || heartRate.size != days) {
            logError("Processed data failed: number of days does not tally")
            return null
        }

        if(!isDataValid(steps, heartRate)) {
            logError("Processed data failed: raw data structure is incorrect")
            return null
        }

        val result = mutableListOf<Pair<PPHStepsData, PPHDailyActivityData>>()

        for(day in 0 until days) {
            val pphStepData = processStepRawData(steps[day], day)
            val pphMvpaData = processMvpaRawData(heartRate[day], day, age, now)

            result.add(Pair(pphStepData, pphMvpaData))
        }

        // The per-day pairs, ordered from today backwards, are passed with config, now and days to
        // applyDeltaLogicIfNeeded, and its result is returned.
        return applyDeltaLogicIfNeeded(result, config, now, days)
    }

    fun processMacAddress(data: ByteArray?): String? {
        if(data == null) return null

        val macAddress = data.toHexString().uppercase()

        // Any input whose hex form is not exactly 12 characters yields null.
        if(macAddress.length != 12) return null

        return macAddress
    }

    private fun isDataValid(
        steps: List<ByteArray>,
        heartRate: List<List<ByteArray>>
    ): Boolean {
        val listOfStepData = steps.map { it.toIntList() }

        // The step packet for day 0 must be 17 ints long and every later day's packet 20 ints,
        // matching the offsets processStepRawData reads.
        if (listOfStepData[0].size != 17) {
            return false
        }

        if(listOfStepData.size > 1) {
            val invalidStepSize = listOfStepData.subList(1, listOfStepData.size)
                .map { it.size }
                .filter { it != 20 }

            if(invalidStepSize.isNotEmpty()) {
                return false
            }
        }

        for(data in heartRate) {
            val listOfMvpaData = data.map { it.toIntList() }

            // Each day's first heart-rate packet is a 4-int header. The rest must be 18 ints each.
            // A day without packets is left to processMvpaRawData, which makes it an empty day.
            if(listOfMvpaData.isNotEmpty() && listOfMvpaData[0].size != 4) {
                return false
            }

            if(listOfMvpaData.size > 1) {
                val invalidMvpaSize = listOfMvpaData.slice(1 until listOfMvpaData.size)
                    .map { it.size }
                    .filter { it != 18 }

                if(invalidMvpaSize.isNotEmpty()) {
                    return false
                }
            }
        }

        return true
    }

    private fun processStepRawData(data: ByteArray, day: Int): PPHStepsData {
        val intList = data.toIntList()
        // Day 0 reads its count from the first four ints; other days read ints 3 to 6.
        val stepCount = if(day == 0) {
            decodeStepData(intList)
        } else {
            decodeStepData(intList.slice(3..6))
        }

        return PPHStepsData(stepCount)
    }

    private fun processMvpaRawData(data: List<ByteArray>, day: Int, age: Int, now: Date): PPHDailyActivityData {
        // Midnight of now shifted back by the day index is the fallback date, used when the day
        // has no packets, holds only the header, or the header date fails to parse.
        val today = startOfToday(now).offsetDate(-day)
        if(data.isEmpty()) {
            return PPHDailyActivityData(today, listOf(), 0, 0)
        }

        val listOfMvpaData = data.map { it.toIntList() }

        val firstData = listOfMvpaData[0]
        logInfo("firstData: $firstData")

        // Ints 1 to 3 of the header are read as year, month and day.
        val date = decodeDate(firstData.slice(1..3)) ?: today
        var accumulatedSteps = 0
        val activityData = mutableListOf<PPHActivityData>()
        
        val filteredBulkData = mutableListOf<List<Int>>()

        //we need to remove the first element
        if(data.size > 1) {
            // Each later packet holds three 5-int records at ints 3..7, 8..12 and 13..17,
            // flattened in order so steps accumulate across packets.
            listOfMvpaData.slice(1 until data.size).map {
                filteredBulkData.add(it.slice(3..7))
                filteredBulkData.add(it.slice(8..12))
                filteredBulkData.add(it.slice(13..17))
            }
        } else {
            return PPHDailyActivityData(today, listOf(), 0, 0)
        }

        // Each record's step value is added to a running total, so every PPHActivityData carries
        // the day's cumulative steps up to that record.
        filteredBulkData.forEach {
            val (decodedActivityData, stepCount) = decodeActivityData(it, accumulatedSteps)
            accumulatedSteps = stepCount
            activityData.add(decodedActivityData)
        }

        // Moderate and vigorous totals come from PPHMVPACalculator over the decoded records and
        // the given age.
        val mvpa = PPHMVPACalculator().calculateMVPA(activityData, age)

        return PPHDailyActivityData(date, activityData, mvpa.moderate, mvpa.vigorous)
    }

    /**
     * Reads four ints as a big-endian number: [0, 0, 1, 44] gives 1*256 + 44 = 300.
     */
    private fun decodeStepData(stepRaw: List<Int>): Int {
        return stepRaw[0].times(powof256(3)).plus(stepRaw[1].times(powof256(2)))
            .plus(stepRaw[2].times(256)).plus(stepRaw[3])
    }

    private fun decodeDate(dateArr: List<Int>): Date? {
        // Each part is zero-padded to two digits and the year gets a 20 prefix, so the string fits
        // yyyyMMdd; a parse failure is logged and gives null.
        val year = dateArr[0].toString().padStart(2, '0')
        val month = dateArr[1].toString().padStart(2, '0')
        val day = dateArr[2].toString().padStart(2, '0')

        return try {
            dateFormatter("yyyyMMdd").parse("20$year$month$day")
        } catch (e: ParseException) {
            logError("Error decoding date in processRawData: $dateArr")
            null
        }
    }

    private fun decodeActivityData(
        rawData: List<Int>,
        currentStep: Int
    ): Pair<PPHActivityData, Int> {
        val accumulatedStep = currentStep.plus(rawData[4])

        // The first field is int 0 times 60 plus int 1, so [9, 30, ...] gives 570; int 3 is the
        // second field and int 4 the record's own steps.
        val activityData = PPHActivityData(rawData[0].times(60).plus(rawData[1]), rawData[3], accumulatedStep)

        return Pair(activityData, accumulatedStep)
    }

    private fun powof256(exponent: Int): Int {
        // Computed through Double; 256^3 = 16777216 still fits in an Int.
        return 256.0.pow(exponent).toInt()
    }
}
