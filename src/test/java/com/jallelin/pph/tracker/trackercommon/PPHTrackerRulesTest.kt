/*
 * Exercises the shared calculations the tracker types rely on, each through a small data set built
 * in the test. MVPA is computed under all three calculation versions for a 40-year-old. Sleep
 * records are grouped into sessions, filtered and parsed, and the delta logic trims a day's steps
 * and MVPA to what follows registration.
 */
package com.jallelin.pph.tracker.trackercommon

import com.jallelin.pph.tracker.models.PPHActivityData
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHMVPA
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.SleepRecord
import com.jallelin.pph.tracker.models.SleepStageCategory
import com.jallelin.pph.tracker.models.SleepType
import com.jallelin.pph.tracker.trackercommon.commands.PPHShowMessageCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHShowMessageCommandParams
import com.jallelin.pph.tracker.utils.addMinutes
import com.jallelin.pph.tracker.utils.toDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shared rules the tracker types rest on: MVPA versions, sleep sessions, delta logic. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PPHTrackerRulesTest {

    // age 40: maximum 180, moderate from 115.2, vigorous from 136.8; the heart rate alternates so
    // no session looks like fraud
    private fun minutes(vararg timestamps: Int, heartRate: (Int) -> Int = { if (it % 2 == 0) 140 else 150 }) =
        timestamps.mapIndexed { i, t -> PPHActivityData(t, heartRate(i), 10) }

    /**
     * Gives one result per MvpaCalculationVersion, in the order values() lists them, which is the
     * order the expected lists use.
     */
    private fun mvpa(data: List<PPHActivityData>) =
        MvpaCalculationVersion.values().map { PPHMVPACalculator().calculateMVPA(data, 40, version = it) }

    @Test
    fun mvpaVersionsStartSessionsByTheirOwnRule() {
        // every 2 minutes: V1 joins adjacent active points, V2 wants 9 minutes over 9 points,
        // V3 wants a next point 0-1 minutes later; the first point is dropped, 5 minutes added
        // (none in V2), vigorous minutes count as moderate ones do
        val everyTwo = minutes(*(100..130 step 2).toList().toIntArray())
        // V1 joins all 16 points from 100 to 130. Dropping the first point leaves 102 to 130,
        // which is 28 minutes, and the 5 added minutes make 33.
        assertEquals(listOf(PPHMVPA(33, 33), PPHMVPA(0, 0), PPHMVPA(0, 0)), mvpa(everyTwo))
        val startsWithOneMinute = minutes(100, 101, *(104..131 step 3).toList().toIntArray())
        // The one-minute step from 100 to 101 lets V3 start a session. Both V1 and V3 then count
        // 101 to 131, which is 30 minutes, plus 5, giving 35.
        assertEquals(listOf(PPHMVPA(35, 35), PPHMVPA(0, 0), PPHMVPA(35, 35)), mvpa(startsWithOneMinute))
        val everyMinute = minutes(*(100..120).toList().toIntArray())
        // Dropping the first point leaves 101 to 120, which is 19 minutes. V2 keeps 19, and the
        // other two versions add 5 to reach 24.
        assertEquals(listOf(PPHMVPA(24, 24), PPHMVPA(19, 19), PPHMVPA(24, 24)), mvpa(everyMinute))
    }

    @Test
    fun mvpaDropsFraudAndShortSessions() {
        val sameHeartRate = minutes(*(100..120).toList().toIntArray()) { 150 }
        val short = minutes(100, 101, 102, 103, 104)
        // Heart rates of 100 and 101 stay under the moderate threshold of 115.2.
        val belowModerate = minutes(*(100..120).toList().toIntArray()) { 100 + it % 2 }
        listOf(sameHeartRate, short, belowModerate).forEach {
            assertEquals(List(3) { PPHMVPA(0, 0) }, mvpa(it))
        }
    }

    @Test
    fun showMessageSendsAtMost240Utf8Bytes() {
        // Two hundred two-byte characters make 400 UTF-8 bytes, so the length sent is capped at
        // 240.
        val requests = PPHShowMessageCommand(PPHShowMessageCommandParams("é".repeat(200))).buildRequest()
        assertEquals(15, requests.size)
        assertEquals(240.toShort(), requests[0][2])
    }

    /**
     * Builds count records of one category, five minutes apart, starting from the given time.
     */
    private fun records(from: String, count: Int, category: SleepStageCategory) =
        (0 until count).map { SleepRecord(from.toDate()!!.addMinutes(it * 5), category) }

    @Test
    fun sleepSessionsSplitAtThirtyMinutesAwakeAndKeepTwoHours() {
        val records = records("2026-12-10T23:00:00", 25, SleepStageCategory.LIGHT) +
                records("2026-12-11T01:05:00", 7, SleepStageCategory.DEEP) +
                records("2026-12-11T01:40:00", 7, SleepStageCategory.SAWAKE) +
                records("2026-12-11T02:15:00", 6, SleepStageCategory.LIGHT)

        // The records are shuffled, so the grouping must order them by time itself. The 30 minutes
        // of SAWAKE records from 01:40 split the night in two.
        val raw = pickOutRawSleepSessionDataSets(records.shuffled())
        // Each record covers the five minutes before its timestamp. The first session therefore
        // runs 22:55 to 01:35, which is 160 minutes, and the second 02:10 to 02:40, which is 30
        // minutes.
        assertEquals(listOf(160, 30), raw.map { it.rawSleepSessionDuration })

        // Only the 160-minute session reaches the two-hour minimum.
        val sessions = filterOutSleepSessionsLessThan2Hrs(raw).map { parseSleepSession(it) }
        assertEquals(1, sessions.size)
        with(sessions[0]) {
            assertEquals(SleepType.STAGE, sleepType)
            assertEquals("2026-12-10", sleepDate)
            assertEquals("2026-12-10T22:55:00" to "2026-12-11T01:35:00", startTime to endTime)
            assertEquals(
                listOf("SI(2026-12-10T22:55:00~2026-12-11T01:00:00|LIGHT)", "SI(2026-12-11T01:00:00~2026-12-11T01:35:00|DEEP)"),
                intervals.map { it.toString() })
        }
        // a session starting before noon belongs to the day before
        assertEquals("2026-12-10", calculateSleepDate("2026-12-11T01:30:00", "2026-12-11T07:00:00"))
    }

    @Test
    fun deltaLogicCountsOnlyWhatFollowsRegistrationOnItsDay() {
        fun config(lastSyncedAt: String) = PPHTrackerConfiguration(mapOf(
            "type" to "BLETracker", "model" to "AXTRO_FIT", "name" to "AXTRO-1", "uuid" to "", "password" to "00",
            "serverTimeUrl" to "http://127.0.0.1/", "age" to "40",
            "registeredAt" to "2026-12-10T10:00:00+08:00", "lastSyncedAt" to lastSyncedAt))
        val now = "2026-12-10T20:00:00".toDate()!!
        // minute 500 is 08:20 (before registration at 600), the steps there are the day's count so far
        val day = listOf(PPHActivityData(500, 90, 1200)) + minutes(*(700..720).toList().toIntArray())
        val input = listOf(PPHStepsData(5000) to PPHDailyActivityData(now, day, 50, 40))

        // With lastSyncedAt on the registration day, steps become 5000 minus the 1200 counted
        // before registration, which is 3800. Only the session at minutes 700 to 720 counts,
        // giving 24 minutes by the every-minute rule above.
        val delta = PPHDeltaLogicUtil().applyDeltaLogicIfNeeded(input, config("2026-12-10T12:00:00+08:00"), now, 1)
        assertEquals(3800, delta[0].first.steps)
        assertEquals(24 to 24, delta[0].second.mvpa to delta[0].second.vigorousMvpa)
        // a later sync day leaves the items as they are
        assertEquals(input, PPHDeltaLogicUtil().applyDeltaLogicIfNeeded(input, config("2026-12-11T12:00:00+08:00"), now, 1))
    }
}
