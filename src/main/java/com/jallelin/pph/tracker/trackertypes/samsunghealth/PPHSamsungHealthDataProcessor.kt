/*
 * Converts Samsung Health SDK read results into the tracker's activity and sleep models. For steps
 * and heart rate, packets are filtered to one device and turned into sample models. Those samples
 * are bucketed into per-day lists, and parseSampleData then merges each day's lists into
 * per-minute activity rows with MVPA totals. For sleep, parseSleepSessions builds sessions that
 * have no intervals yet. parseSleepData reads the interval packets and attaches them to their
 * session by id, then splits sessions at long awake or unknown intervals and keeps only those that
 * pass the 2-hour check. The class keeps no state, so each call depends only on its arguments, but
 * sessions must be parsed before parseSleepData receives them.
 */
package com.jallelin.pph.tracker.trackertypes.samsunghealth

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.models.PPHActivityData
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.SleepInterval
import com.jallelin.pph.tracker.models.SleepIntervalWithId
import com.jallelin.pph.tracker.models.SleepSession
import com.jallelin.pph.tracker.models.SleepSessionWithID
import com.jallelin.pph.tracker.models.SleepStageCategory
import com.jallelin.pph.tracker.models.SleepType
import com.jallelin.pph.tracker.trackercommon.PPHMVPACalculator
import com.jallelin.pph.tracker.trackercommon.calculateSleepDate
import com.jallelin.pph.tracker.trackercommon.isAwakeIntervalAbove30Mins
import com.jallelin.pph.tracker.trackercommon.isSleepAwakeOrUnknown
import com.jallelin.pph.tracker.trackercommon.isSleepSessionAbove2Hrs
import com.jallelin.pph.tracker.utils.distanceTo
import com.jallelin.pph.tracker.utils.format
import com.jallelin.pph.tracker.utils.offsetDate
import com.jallelin.pph.tracker.utils.startOfToday
import com.jallelin.pph.tracker.utils.timestampToMinuteOfDaySGTime
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadResult
import com.samsung.android.sdk.healthdata.HealthDataUtil
import java.util.Date
import java.util.TreeMap

internal class PPHSamsungHealthDataProcessor : PPHLoggable {

    /**
     * Group Health data packets from steps QUERY into days of arrays
     */
    fun parseStepSamsungHealthData(days: Int, samples: ReadResult, now: Date, deviceId: String): List<List<PPHSamsungHealthSampleModel>> {
        val filteredData = mutableListOf<PPHSamsungHealthSampleModel>()
        for (packet in samples) {
            // A packet is kept only when its deviceuuid equals deviceId exactly; a packet with a
            // null deviceuuid never matches and is skipped.
            if (deviceId != packet.getString("deviceuuid")) continue

            val stepCount = packet.getInt("count")
            val timestamp = packet.getLong("create_time")
            val data = PPHSamsungHealthSampleModel(deviceId, PPHSamsungHealthSampleCategory.STEP, stepCount, timestamp)

            filteredData.add(data)
        }

        return groupSampleDataByDate(filteredData, days, now)
    }


    /**
     * Group Health data packets from heartrate QUERY into days of arrays
     */
    fun parseHeartRateSamsungHealthData(days: Int, now: Date, normalHeartRateSamples: ReadResult, exerciseHeartRateSamples: ReadResult, deviceId: String): List<List<PPHSamsungHealthSampleModel>> {
        val filteredData = mutableListOf<PPHSamsungHealthSampleModel>()
        for (packet in normalHeartRateSamples) {
            if (deviceId != packet.getString("deviceuuid")) continue

            val heartRate = packet.getInt("heart_rate")
            val timestamp = packet.getLong("create_time")
            val data = PPHSamsungHealthSampleModel(deviceId, PPHSamsungHealthSampleCategory.HEART_RATE, heartRate, timestamp)

            filteredData.add(data)
        }

        for (packet in exerciseHeartRateSamples) {
            if (deviceId != packet.getString("deviceuuid")) continue

            // Exercise packets carry their heart rate inside the live_data blob. Each decoded
            // ExerciseLiveData entry becomes its own sample, timestamped at that entry's
            // start_time. Packets without the blob add nothing.
            val liveData = packet.getBlob("live_data")
            if (liveData != null) {
                val data = HealthDataUtil.getStructuredDataList(
                    liveData,
                    ExerciseLiveData::class.java
                )
                    .map {
                        PPHSamsungHealthSampleModel(
                            deviceId,
                            PPHSamsungHealthSampleCategory.HEART_RATE,
                            it.heart_rate.toInt(),
                            it.start_time
                        )
                    }
                filteredData.addAll(data)
            }
        }

        return groupSampleDataByDate(filteredData, days, now)
    }

    /**
     * Sorts the caller's list in place, so each day's list comes out in ascending timestamp order.
     * Slot i of the result holds the samples whose distance from the start of today is i, and
     * parseSampleData labels that slot with the date i days before today. Samples whose distance
     * falls outside 0 until days are dropped, and days without samples get an empty list, so the
     * result always has exactly days entries.
     */
    private fun groupSampleDataByDate(data: MutableList<PPHSamsungHealthSampleModel>, days: Int, now: Date): List<List<PPHSamsungHealthSampleModel>> {
        //process samples by date
        val todayInDate = startOfToday(now)
        val dataMap = HashMap<Int, MutableList<PPHSamsungHealthSampleModel>>()

        // Sorting zero or one element changes nothing, so the sort runs only for two or more
        // samples.
        if (data.size > 1) {
            data.sortBy { it.timestamp }
        }

        // group samples by dates
        data.forEach {
            val dateNum = todayInDate.distanceTo(Date(it.timestamp))
            val dayActivity = dataMap[dateNum.toInt()] ?: mutableListOf()
            dayActivity.add(it)
            dataMap[dateNum.toInt()] = dayActivity
        }

        val dailyActivityData = mutableListOf<List<PPHSamsungHealthSampleModel>>()

        // iterate all days
        repeat(days) {
            val activityData = dataMap[it] ?: emptyList()
            dailyActivityData.add(activityData)
        }

        return dailyActivityData
    }

    /**
     * Builds array of [PPHDailyActivityData] based on [stepSamples] and [heartRateSamples]
     */
    fun parseSampleData(stepSamples: List<List<PPHSamsungHealthSampleModel>>,
                        heartRateSamples: List<List<PPHSamsungHealthSampleModel>>,
                        age: Int,
                        now: Date): List<PPHDailyActivityData> {
        // The day count comes from stepSamples alone, so heartRateSamples must have at least as
        // many day lists; otherwise indexing it throws.
        val days = stepSamples.size
        val dailyActivityData = mutableListOf<PPHDailyActivityData>()
        val todayInDate = startOfToday(now)

        repeat(days) {
            val activityData = parseDailySampleData(stepSamples[it], heartRateSamples[it])
            val mvpaData = PPHMVPACalculator().calculateMVPA(activityData.toList(), age)
            // Index it is a day offset, so entry 0 is dated today and entry 2 is dated two days
            // before.
            dailyActivityData.add(PPHDailyActivityData(todayInDate.offsetDate(-it), activityData, mvpaData.moderate, mvpaData.vigorous))
        }

        return dailyActivityData
    }

    /**
     * Build an array of [PPHActivityData] for the day based on [stepSamples] and [heartRateSamples]
     */
    fun parseDailySampleData(stepSamples: List<PPHSamsungHealthSampleModel>, heartRateSamples: List<PPHSamsungHealthSampleModel>): List<PPHActivityData> {
        val processedData = mutableListOf<PPHActivityData>()

        // process the data into a state that is digestible
        val reducedStepArray = TreeMap<Long, PPHActivityData>()
        // A running total across the day, so each stored entry holds cumulative steps rather than
        // the steps of that sample.
        var totalSteps = 0

        // accumulate steps for events
        stepSamples.forEach {
            totalSteps += it.count

            val minuteOfTheDay = timestampToMinuteOfDaySGTime(it.timestamp)

            // A later sample in the same minute overwrites the earlier one but keeps the larger
            // running total. For example, 10 steps and then 5 steps at minute 480, followed by 20
            // steps at minute 485, give {480: 15, 485: 35}.
            reducedStepArray[minuteOfTheDay] = PPHActivityData(minuteOfTheDay.toInt(), 0, totalSteps)
        }

        heartRateSamples.forEach {
            val minuteOfTheDay = timestampToMinuteOfDaySGTime(it.timestamp)
            // floorKey finds the latest minute at or before this heart-rate reading, so a new row
            // can inherit the cumulative steps reached so far. When no earlier minute exists, the
            // row starts with 0 steps.
            val key = reducedStepArray.floorKey(minuteOfTheDay)
            val existingValue = if (key != null) {
                reducedStepArray[key]
            } else {
                PPHActivityData(minuteOfTheDay.toInt(), 0, 0)
            }

            // create new key
            if (existingValue == null || key == null || key != minuteOfTheDay) {
                // A reading in a minute that has no row gets its own row carrying the earlier
                // cumulative steps. For example, with {480: 15 steps}, a reading of 90 at minute
                // 482 adds {482: hr 90, steps 15}.
                reducedStepArray[minuteOfTheDay] = PPHActivityData(minuteOfTheDay.toInt(),
                    it.count,
                    existingValue?.steps ?: 0)
            } else {
                //replace with new heart rate value if greater
                val existingHeartRate = reducedStepArray[key]?.heartRate ?: 0
                // Within one minute only the highest reading is kept: a reading of 95 and then one
                // of 90 at minute 482 leave 95.
                val newHeartRate = if (it.count > existingHeartRate) {
                    it.count
                } else {
                    existingHeartRate
                }
                reducedStepArray[key] = PPHActivityData(key.toInt(),
                    newHeartRate,
                    existingValue.steps
                )
            }

        }

        // TreeMap iterates in ascending key order, so the rows are collected by minute.
        for (entry in reducedStepArray.entries) {
            processedData.add(entry.value)
        }

        // The sort is stable and orders rows by their timestamp field, breaking ties by steps.
        return processedData.sortedWith(compareBy<PPHActivityData> { activityData -> activityData.timestamp }.thenBy { it.steps })
    }

    /**
     * Builds the sleep sessions, still without intervals, from the sleep session samples
     */
    fun parseSleepSessions(sleepSessionSamples: ReadResult): List<SleepSessionWithID> {
        val sleepSessionsWithID: MutableList<SleepSessionWithID> = mutableListOf()

        // Extract sleep sessions from the result.
        for (packet in sleepSessionSamples) {
            // The session's datauuid is the key that interval packets reference through their
            // sleep_id field.
            val sleepId = packet.getString("datauuid") // To group together every sleep interval that happens during the session.
            // This create_time-based date is replaced later, because mapToSleepSession recomputes
            // the date from the start and end times.
            val sleepDate = Date(packet.getLong("create_time")).format("yyyy-MM-dd")
            val startTime = Date(packet.getLong("start_time")).format("yyyy-MM-dd'T'HH:mm:ss")
            val endTime = Date(packet.getLong("end_time")).format("yyyy-MM-dd'T'HH:mm:ss")

            sleepSessionsWithID.add(
                SleepSessionWithID(
                sleepId,
                SleepType.STAGE,
                sleepDate,
                startTime,
                endTime,
                mutableListOf()
            ))
        }

        return sleepSessionsWithID
    }

    fun parseSleepData(sleepSessions: List<SleepSessionWithID>, sleepIntervalSamples: ReadResult): List<SleepSession> {
        val sleepIntervalsWithID = mutableListOf<SleepIntervalWithId>()

        for (packet in sleepIntervalSamples) {
            // The !! makes a packet without sleep_id throw a NullPointerException instead of being
            // skipped.
            val sleepId = packet.getString("sleep_id")!!
            val sleepStageNum = packet.getInt("stage")
            val sleepStageCategory = parseSleepStage(sleepStageNum)
            val startTime = Date(packet.getLong("start_time")).format("yyyy-MM-dd'T'HH:mm:ss")
            val endTime = Date(packet.getLong("end_time")).format("yyyy-MM-dd'T'HH:mm:ss")

            sleepIntervalsWithID.add(SleepIntervalWithId(
                sleepStageCategory,
                startTime,
                endTime,
                sleepId
            ))
        }

        return addIntervals(sleepSessions, sleepIntervalsWithID)
    }

    fun addIntervals(sleepSessions: List<SleepSessionWithID>, sleepIntervals: List<SleepIntervalWithId>): List<SleepSession> {
        // If two sessions share an id, associateBy keeps the last one. Each session is then
        // replaced by a copy whenever an interval is appended.
        val sleepSessionsByIDMap = sleepSessions.associateBy { it.id }.toMutableMap()

        // Populate the sleep sessions with their corresponding sleep intervals
        for (sleepInterval in sleepIntervals) {
            // An interval whose sleepId matches no session is silently dropped. Intervals that do
            // match keep the order in which they were read.
            val sleepSession = sleepSessionsByIDMap[sleepInterval.sleepId]
            val intervalsCopy = sleepSession?.intervals?.toMutableList()

            if (sleepSession != null && intervalsCopy != null) {
                intervalsCopy.add(SleepInterval(
                    sleepInterval.sleepStageCategory,
                    sleepInterval.intervalStartDateTime,
                    sleepInterval.intervalEndDateTime
                ))

                val modifiedSleepSession = sleepSession.copy(intervals = intervalsCopy)
                sleepSessionsByIDMap[sleepInterval.sleepId] = modifiedSleepSession
            }
        }

        // Convert structure from map<sleepID, sleepSession> to list<sleepSession>
        val sleepSessionsToSend = sleepSessionsByIDMap.values.map {
            mapToSleepSession(it)
        }

        // Splitting is applied after every interval is attached, because it relies on the full
        // interval sequence.
        return splitValidSleepSessionIfNeeded(sleepSessionsToSend)
    }

    /**
     * A session with no awake or unknown interval longer than 30 minutes passes through unchanged.
     * Otherwise it is cut at those intervals, and the long intervals themselves are left out of
     * the pieces.
     */
    fun splitValidSleepSessionIfNeeded(sleepSessions: List<SleepSession>): List<SleepSession> {
        val splitSleepSessions = mutableListOf<SleepSession>()

        // Identify if the sleep session contains more than 1 sub-session that is valid and split it into separate sessions
        for (sleepSession in sleepSessions) {
            val awake30MinsIntervalIndexes = mutableListOf<Int>()

            for (j in sleepSession.intervals.indices) {
                if (isSleepAwakeOrUnknown(sleepSession.intervals[j].sleepStageCategory) &&
                    isAwakeIntervalAbove30Mins(sleepSession.intervals[j])) {
                    awake30MinsIntervalIndexes.add(j)
                }
            }

            if (awake30MinsIntervalIndexes.isEmpty()) splitSleepSessions.add(sleepSession)
            else splitSleepSessions.addAll(splitSleepSessions(awake30MinsIntervalIndexes, sleepSession))
        }

        // The 2-hour check applies to split pieces and unsplit sessions alike, so short sleeps are
        // removed here.
        return splitSleepSessions.filter { isSleepSessionAbove2Hrs(it) }
    }

    /**
     * The SDK's codes 40001 awake, 40002 light, 40003 deep and 40004 REM give the STAGE indexes
     * 0, 1, 3 and 2; other codes give UNKNOWN.
     */
    private fun parseSleepStage(sleepStageNum: Int): SleepStageCategory {
        // Maps the last digit of the stage code to a zero-based index, then swaps 2 and 3: the SDK's
        // deep (40003) and REM (40004) are STAGE's DEEP (3) and REM (2)
        val index = sleepStageNum % 10 - 1
        return SleepStageCategory.parse(SleepType.STAGE, when (index) { 2 -> 3; 3 -> 2; else -> index })
    }

    /**
     * Emits the sleep segments between split points. For example, intervals [S0,S1,A2,S3,S4,A5,S6]
     * with split indexes [2,5] yield [S0,S1], [S3,S4] and [S6]. Each piece takes its start and end
     * from its first and last interval and inherits sleepType and sleepDate. A final split point
     * on the last interval adds no tail segment.
     */
    private fun splitSleepSessions(awake30MinsIntervalIndexes: List<Int>, session: SleepSession): List<SleepSession> {
        // start marks the first interval of the segment still being built.
        var start = 0
        val sessions = mutableListOf<SleepSession>()

        for (i in awake30MinsIntervalIndexes.indices) {
            var intervalIndex = awake30MinsIntervalIndexes[i]

            // A split point at the first interval only advances start. When it is the sole split
            // point and intervals follow it, the session becomes everything after it.
            if (intervalIndex == 0) {
                if (awake30MinsIntervalIndexes.size == 1 && session.intervals.size > 1) {
                    sessions.add(
                        SleepSession(
                            sleepType = session.sleepType,
                            sleepDate = session.sleepDate,
                            startTime = session.intervals[1].intervalStartDateTime,
                            endTime = session.intervals[session.intervals.size - 1].intervalEndDateTime,
                            intervals = session.intervals.subList(1, session.intervals.size)
                        )
                    )
                }

                // It does not create a new sleep session from the seg: [start 0 -> 0]
                start = 1
            } else {
                sessions.add(
                    SleepSession(
                        sleepType = session.sleepType,
                        sleepDate = session.sleepDate,
                        startTime = session.intervals[start].intervalStartDateTime,
                        endTime = session.intervals[intervalIndex - 1].intervalEndDateTime,
                        intervals = session.intervals.subList(start, intervalIndex)
                    )
                )

                // Move intervalIndex past the awake interval to the next segment
                intervalIndex++

                // Split the sleep session at the last awake interval only when there is a valid
                // sleep interval after the last awake interval
                if (intervalIndex != session.intervals.size) {
                    // Only the last split point emits the tail segment; earlier split points just
                    // move start past the awake interval.
                    if (i + 1 == awake30MinsIntervalIndexes.size) {
                        // Create the last segment from the last awake interval to the end of intervals
                        sessions.add(
                            SleepSession(
                                sleepType = session.sleepType,
                                sleepDate = session.sleepDate,
                                startTime = session.intervals[intervalIndex].intervalStartDateTime,
                                endTime = session.intervals.last().intervalEndDateTime,
                                intervals = session.intervals.subList(intervalIndex, session.intervals.size)
                            )
                        )
                    } else {
                        start = intervalIndex
                    }
                }
            }
        }

        // When nothing was emitted, such as a single interval that is itself the long awake one,
        // the original session is returned whole.
        return sessions.ifEmpty { arrayListOf(session) }.toList()
    }

    /**
     * The sleep date is recomputed from the session's start and end times rather than taken from
     * the session's stored date.
     */
    private fun mapToSleepSession(sleepSessionWithId: SleepSessionWithID): SleepSession = SleepSession(
        sleepType = sleepSessionWithId.sleepType,
        sleepDate = calculateSleepDate(sleepSessionWithId.startTime, sleepSessionWithId.endTime),
        startTime = sleepSessionWithId.startTime,
        endTime = sleepSessionWithId.endTime,
        intervals = sleepSessionWithId.intervals
    )
}
