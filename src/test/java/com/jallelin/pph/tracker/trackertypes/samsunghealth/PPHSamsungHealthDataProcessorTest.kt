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
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.SamsungHealthApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The processor's rules: Singapore days, running step totals, sleep sessions from their stages. */
@RunWith(RobolectricTestRunner::class)
class PPHSamsungHealthDataProcessorTest {
    private val processor = PPHSamsungHealthDataProcessor()
    private val now = sg("2026-03-10T15:00:00")

    private fun sg(text: String) = dateFormatter("yyyy-MM-dd'T'HH:mm:ss").parse(text)!!

    private fun ms(text: String) = sg(text).time

    /** The records read back through the Samsung Health stand-in, as the facade reads them. */
    private fun read(vararg records: Map<String, Any>): HealthDataResolver.ReadResult {
        SamsungHealthApp.reset()
        records.forEach { SamsungHealthApp.addRecord("t", it) }
        val store = HealthDataStore(RuntimeEnvironment.getApplication(), object : HealthDataStore.ConnectionListener {
            override fun onConnected() {}
            override fun onConnectionFailed(error: HealthConnectionErrorResult) {}
            override fun onDisconnected() {}
        })
        store.connectService()
        var result: HealthDataResolver.ReadResult? = null
        HealthDataResolver(store, null).read(HealthDataResolver.ReadRequest.Builder().setDataType("t").build()).setResultListener { result = it }
        return result!!
    }

    private fun si(category: SleepStageCategory, start: String, end: String) = SleepInterval(category, start, end)

    private fun session(vararg intervals: SleepInterval) =
        SleepSession(SleepType.STAGE, "d", intervals.first().intervalStartDateTime, intervals.last().intervalEndDateTime, intervals.toList())

    @Test
    fun samplesGroupIntoSingaporeDaysForTheDevice() {
        val steps = processor.parseStepSamsungHealthData(3, read(
            mapOf("deviceuuid" to "w", "count" to 200, "create_time" to ms("2026-03-09T23:59:00")),
            mapOf("deviceuuid" to "w", "count" to 100, "create_time" to ms("2026-03-10T00:01:00") + 123),
            mapOf("deviceuuid" to "w", "count" to 300, "create_time" to ms("2026-03-09T08:00:00")),
            mapOf("deviceuuid" to "w", "count" to 400, "create_time" to ms("2026-03-07T12:00:00")),
            mapOf("deviceuuid" to "p", "count" to 500, "create_time" to ms("2026-03-10T09:00:00"))), now, "w")
        assertEquals(listOf(listOf(100), listOf(300, 200), listOf()), steps.map { day -> day.map { it.count } })
        assertEquals(ms("2026-03-10T00:01:00") + 123, steps[0][0].timestamp)

        val heartRates = processor.parseHeartRateSamsungHealthData(2, now, read(
            mapOf("deviceuuid" to "w", "heart_rate" to 70, "create_time" to ms("2026-03-10T08:00:00"))), read(
            mapOf("deviceuuid" to "w", "live_data" to listOf(mapOf("start_time" to ms("2026-03-09T18:00:00"), "heart_rate" to 150.7))),
            mapOf("deviceuuid" to "w"),
            mapOf("deviceuuid" to "p", "live_data" to listOf(mapOf("start_time" to ms("2026-03-10T07:00:00"), "heart_rate" to 160)))), "w")
        assertEquals(listOf(listOf(PPHSamsungHealthSampleModel("w", HEART_RATE, 70, ms("2026-03-10T08:00:00"))),
            listOf(PPHSamsungHealthSampleModel("w", HEART_RATE, 150, ms("2026-03-09T18:00:00")))), heartRates)
    }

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
    fun stagesJoinTheirSessionBySleepId() {
        val sessions = processor.parseSleepSessions(read(mapOf("datauuid" to "s1", "create_time" to ms("2026-03-10T07:00:00"),
            "start_time" to ms("2026-03-09T22:00:00"), "end_time" to ms("2026-03-10T06:30:30") + 999)))
        val times = listOf("2026-03-09T22:00:00", "2026-03-09T22:10:00", "2026-03-09T23:00:00", "2026-03-10T03:00:00", "2026-03-10T06:00:00", "2026-03-10T06:20:30")
        val stages = read(*(40001..40005).mapIndexed { i, stage -> mapOf("sleep_id" to "s1", "stage" to stage, "start_time" to ms(times[i]), "end_time" to ms(times[i + 1])) }
            .plus(mapOf("sleep_id" to "s9", "stage" to 40002, "start_time" to 0L, "end_time" to 0L)).toTypedArray())
        val session = processor.parseSleepData(sessions, stages).single()
        assertEquals("2026-03-09 2026-03-09T22:00:00~2026-03-10T06:30:30", "${session.sleepDate} ${session.startTime}~${session.endTime}")
        assertEquals(listOf(SAWAKE, LIGHT, DEEP, REM, UNKNOWN), session.intervals.map { it.sleepStageCategory })
        assertEquals("2026-03-10T03:00:00~2026-03-10T06:00:00", session.intervals[3].let { "${it.intervalStartDateTime}~${it.intervalEndDateTime}" })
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
}
