package com.jallelin.pph.tracker.trackertypes.samsunghealth

import com.jallelin.pph.tracker.models.PPHActivityData
import com.jallelin.pph.tracker.models.SleepInterval
import com.jallelin.pph.tracker.models.SleepSession
import com.jallelin.pph.tracker.models.SleepStageCategory
import com.jallelin.pph.tracker.models.SleepStageCategory.DEEP
import com.jallelin.pph.tracker.models.SleepStageCategory.LIGHT
import com.jallelin.pph.tracker.models.SleepStageCategory.REM
import com.jallelin.pph.tracker.models.SleepStageCategory.SAWAKE
import com.jallelin.pph.tracker.models.SleepStageCategory.UNKNOWN
import com.jallelin.pph.tracker.models.SleepType
import com.jallelin.pph.tracker.trackertypes.samsunghealth.PPHSamsungHealthSampleCategory.HEART_RATE
import com.jallelin.pph.tracker.trackertypes.samsunghealth.PPHSamsungHealthSampleCategory.STEP
import com.jallelin.pph.tracker.utils.dateFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The processor's rules: running step totals and highest heart rates per minute, sleep sessions split and kept. */
@RunWith(RobolectricTestRunner::class)
class PPHSamsungHealthDataProcessorTest {
    private val processor = PPHSamsungHealthDataProcessor()

    private fun sg(text: String) = dateFormatter("yyyy-MM-dd'T'HH:mm:ss").parse(text)!!

    private fun ms(text: String) = sg(text).time

    private fun si(category: SleepStageCategory, start: String, end: String) = SleepInterval(category, start, end)

    private fun session(vararg intervals: SleepInterval) =
        SleepSession(SleepType.STAGE, "d", intervals.first().intervalStartDateTime, intervals.last().intervalEndDateTime, intervals.toList())

    @Test
    fun eachMinuteCarriesTheRunningStepTotalAndItsHighestHeartRate() {
        fun sample(category: PPHSamsungHealthSampleCategory, count: Int, time: String) =
            PPHSamsungHealthSampleModel("w", category, count, ms("2026-03-10T$time"))
        val day = processor.parseDailySampleData(
            listOf(sample(STEP, 100, "08:00:00"), sample(STEP, 50, "08:05:00"), sample(STEP, 30, "08:05:30")),
            listOf(sample(HEART_RATE, 70, "07:50:00"), sample(HEART_RATE, 90, "08:02:00"), sample(HEART_RATE, 99, "08:05:10"),
                sample(HEART_RATE, 95, "08:05:20")))
        assertEquals(listOf(PPHActivityData(470, 70, 0), PPHActivityData(480, 0, 100), PPHActivityData(482, 90, 100),
            PPHActivityData(485, 99, 180)), day)
    }

    @Test
    fun sessionsSplitAtAwakeOver30MinutesAndKeepOnlyThoseOver2Hours() {
        val night = session(si(LIGHT, "2026-03-09T22:00:00", "2026-03-10T00:30:00"), si(SAWAKE, "2026-03-10T00:30:00", "2026-03-10T01:15:00"),
            si(DEEP, "2026-03-10T01:15:00", "2026-03-10T02:00:00"), si(UNKNOWN, "2026-03-10T02:00:00", "2026-03-10T02:40:00"),
            si(REM, "2026-03-10T02:40:00", "2026-03-10T05:00:00"), si(SAWAKE, "2026-03-10T05:00:00", "2026-03-10T05:20:00"))
        val awakeFirst = session(si(SAWAKE, "2026-03-10T21:00:00", "2026-03-10T21:40:00"), si(LIGHT, "2026-03-10T21:40:00", "2026-03-11T00:00:00"))
        val nap = session(si(LIGHT, "2026-03-10T13:00:00", "2026-03-10T14:00:00"))
        assertEquals(listOf("2026-03-09T22:00:00~2026-03-10T00:30:00", "2026-03-10T02:40:00~2026-03-10T05:20:00", "2026-03-10T21:40:00~2026-03-11T00:00:00"),
            processor.splitValidSleepSessionIfNeeded(listOf(night, awakeFirst, nap)).map { "${it.startTime}~${it.endTime}" })
    }

    @Test
    fun aSessionOfOneLongAwakeStageLeavesTheOtherSessions() {
        val awake = session(si(SAWAKE, "2026-03-09T20:00:00", "2026-03-09T20:40:00"))
        val night = session(si(LIGHT, "2026-03-09T22:00:00", "2026-03-10T01:00:00"))
        assertEquals(listOf(night), processor.splitValidSleepSessionIfNeeded(listOf(awake, night)))
    }
}
