package com.jallelin.pph.tracker.trackercommon

import com.jallelin.pph.tracker.models.PPHActivityData
import com.jallelin.pph.tracker.models.PPHMVPA
import com.jallelin.pph.tracker.models.PPHMVPASession

/**
 * Turns heart-rate samples into moderate and vigorous minutes, using one of three session-grouping
 * versions.
 */
class PPHMVPACalculator {

    /**
     * Heart-rate bounds of one intensity band, each a ratio times the age-based maximum.
     */
    data class IntensityRangeUnit(val low: Double, val up: Double)

    data class IntensityRange(
        val light: IntensityRangeUnit,
        val moderate: IntensityRangeUnit,
        val vigorous: IntensityRangeUnit
    )

    /**
     * Calculates the MVPA (Moderate-to-Vigorous Physical Activity).
     *
     * @param data List of PPHActivityData to be calculated.
     * @param age age of the user.
     * @param minValidSessionDuration minimal duration of a session to be counted.
     * @param version calculation version that will be used for calculation.
     */
    fun calculateMVPA(
        data: List<PPHActivityData>,
        age: Int, minValidSessionDuration: Int = 10, version: MvpaCalculationVersion = MvpaCalculationVersion.V1
    ): PPHMVPA {
        /**
         * Fraud-flagged sessions are removed before the minimum-duration filter, and only sessions
         * lasting at least minValidSessionDuration are summed.
         */
        val moderateActMinutes = groupSessionsByIntensity(data, age, PPHMVPAMaxHeartRateRatios.MODERATE_LOWER_RATIO, version)
            .filter { session -> !session.isPotentialFraud() }
            .map { session -> session.calculateDuration() }
            .filter { duration -> duration >= minValidSessionDuration }
            .sumOf { duration -> duration }

        val vigorousActMinutes = groupSessionsByIntensity(data, age, PPHMVPAMaxHeartRateRatios.VIGOROUS_LOWER_RATIO, version)
            .filter { session -> !session.isPotentialFraud() }
            .map { session -> session.calculateDuration() }
            .filter { duration -> duration >= minValidSessionDuration }
            .sumOf { duration -> duration }

        return PPHMVPA(moderateActMinutes, vigorousActMinutes)
    }

    /**
     * Group the activity data to activity sessions.
     *
     * @param data List of PPHActivityData to be calculated.
     * @param age age of the user.
     * @param intensity the intensity we want to use for grouping data.
     * @param version calculation version that will be used for calculation.
     */
    fun groupSessionsByIntensity(
        data: List<PPHActivityData>,
        age: Int,
        intensity: PPHMVPAMaxHeartRateRatios,
        version: MvpaCalculationVersion
    ) =
        when (version) {
            // Any version other than V2 or V3 falls back to V1.
            MvpaCalculationVersion.V3 -> groupMvpaSessionsByIntensityV3(data, age, intensity)
            MvpaCalculationVersion.V2 -> groupMvpaSessionsByIntensityV2(data, age, intensity)
            else -> groupMvpaSessionsByIntensityV1(data, age, intensity)
        }

    /**
     * Group the list of data to activity sessions based on intensity level.
     * The data is sorted by timestamp and paired with its position, then only the points
     * with a heart rate above the threshold are kept.
     * A session starts where two kept points are adjacent in the sorted data and is extended
     * while the timestamp gap between consecutive kept points is at most 5.
     * Sessions with more than 2 points are returned without their first point.
     *
     * @param data List of PPHActivityData to be calculated.
     * @param age age of the user.
     * @param intensity the intensity we want to use for grouping data.
     */
    fun groupMvpaSessionsByIntensityV1(
        data: List<PPHActivityData>,
        age: Int,
        intensity: PPHMVPAMaxHeartRateRatios
    ): List<PPHMVPASession> {
        val heartRateIntensityThreshold = getHeartRateThreshold(age, intensity)

        // The index is taken before filtering, so it is the position in the full sorted list, not
        // among the kept points.
        val listActive =
            filterUnexpectedZeroTimestampPoints(data).sortedBy { it.timestamp }.mapIndexed { idx, it -> Pair(it, idx) }
                .filter { it.first.heartRate >= heartRateIntensityThreshold }
        // Fewer than two kept points cannot form a session.
        if (listActive.size < 2) return emptyList()

        val groupedSessions = mutableListOf<PPHMVPASession>()

        var i = 0
        while (i < listActive.size - 1) {
            // Consecutive indices in the full sorted list mean no below-threshold point lies
            // between these two kept points.
            if (listActive[i + 1].second - listActive[i].second == 1) {
                var j = i
                // The session grows while each gap is at most 5. Timestamps 10, 11, 14, 20 give a
                // session 10..14, and the gap of 6 ends it.
                while (j + 1 < listActive.size && listActive[j + 1].first.timestamp - listActive[j].first.timestamp <= 5) {
                    j++
                }
                groupedSessions.add(PPHMVPASession(data = listActive.slice(i..j).map { it.first }))
                // Scanning resumes after the session's last point, so no point belongs to two
                // sessions.
                i = j + 1
            } else {
                i++
            }
        }

        // the first point of each session is dropped
        return groupedSessions.filter { it.data.size > 2 }.map { PPHMVPASession(data = it.data.slice(1 until it.data.size)) }
    }

    /**
     * Group the list of data to activity sessions based on intensity level.
     * The data is sorted by timestamp and only the points with a heart rate above the threshold are kept.
     * A session starts where the kept point nine positions ahead has a timestamp exactly 9 greater,
     * and is extended while the timestamp gap between consecutive kept points is at most 5.
     * Sessions with more than 2 points are returned without their first point.
     *
     * @param data List of PPHActivityData to be calculated.
     * @param age age of the user.
     * @param intensity the intensity we want to use for grouping data.
     */
    fun groupMvpaSessionsByIntensityV2(
        data: List<PPHActivityData>,
        age: Int,
        intensity: PPHMVPAMaxHeartRateRatios
    ): List<PPHMVPASession> {
        val heartRateIntensityThreshold = getHeartRateThreshold(age, intensity)

        val listActive =
            filterUnexpectedZeroTimestampPoints(data).sortedBy { it.timestamp }.mapIndexed { idx, it -> Pair(it, idx) }
                .filter { it.first.heartRate >= heartRateIntensityThreshold }
        if (listActive.size < 2) return emptyList()

        val groupedSessions = mutableListOf<PPHMVPASession>()

        var i = 0
        while (i < listActive.size - 1) {
            // A session starts only when the kept point nine positions ahead is exactly 9
            // timestamp units later, for example 100 and 109. With fewer than nine kept points
            // ahead, 0 is compared instead.
            if ((listActive.getOrNull(i + 9)?.first?.timestamp ?: 0) - listActive[i].first.timestamp == 9) {
                var j = i
                while (j + 1 < listActive.size && listActive[j + 1].first.timestamp - listActive[j].first.timestamp <= 5) {
                    j++
                }
                groupedSessions.add(PPHMVPASession(0, listActive.slice(i..j).map { it.first }))
                i = j + 1
            } else {
                i++
            }
        }

        // the first point of each session is dropped
        return groupedSessions.filter { it.data.size > 2 }.map { PPHMVPASession(0, it.data.slice(1 until it.data.size)) }
    }

    /**
     * Group the list of data to activity sessions based on intensity level.
     * The data is sorted by timestamp and only the points with a heart rate above the threshold are kept.
     * A session starts where the timestamp difference to the next kept point is 0 or 1,
     * and is extended while the timestamp gap between consecutive kept points is at most 5.
     * Sessions with more than 2 points are returned without their first point.
     *
     * @param data List of PPHActivityData to be calculated.
     * @param age age of the user.
     * @param intensity the intensity we want to use for grouping data.
     */
    fun groupMvpaSessionsByIntensityV3(
        data: List<PPHActivityData>,
        age: Int,
        intensity: PPHMVPAMaxHeartRateRatios
    ): List<PPHMVPASession> {
        val heartRateIntensityThreshold = getHeartRateThreshold(age, intensity)

        val listActive =
            filterUnexpectedZeroTimestampPoints(data).sortedBy { it.timestamp }.mapIndexed { idx, it -> Pair(it, idx) }
                .filter { it.first.heartRate >= heartRateIntensityThreshold }
        if (listActive.size < 2) return emptyList()

        val groupedSessions = mutableListOf<PPHMVPASession>()

        var i = 0
        while (i < listActive.size - 1) {
            // Here i + 1 is always in range, so getOrNull never yields null. A difference of 0 or
            // 1 means a duplicate or consecutive timestamp.
            if ((listActive.getOrNull(i + 1)?.first?.timestamp ?: 0) - listActive[i].first.timestamp in listOf(0, 1)) {
                var j = i
                while (j + 1 < listActive.size && listActive[j + 1].first.timestamp - listActive[j].first.timestamp <= 5) {
                    j++
                }
                groupedSessions.add(PPHMVPASession(data = listActive.slice(i..j).map { it.first }))
                i = j + 1
            } else {
                i++
            }
        }

        // the first point of each session is dropped
        return groupedSessions.filter { it.data.size > 2 }.map { PPHMVPASession(data = it.data.slice(1 until it.data.size)) }
    }

    /**
     * Gets the HR threshold based on age and the intensity level.
     *
     * @param age age of the user.
     * @param intensity the intensity we want to use for grouping data.
     */
    private fun getHeartRateThreshold(
        age: Int, intensity: PPHMVPAMaxHeartRateRatios
    ): Double {
        // Each enum value selects the matching lower or upper bound. The ranges are recomputed
        // from age on every call.
        return when (intensity) {
            PPHMVPAMaxHeartRateRatios.LIGHT_LOWER_RATIO -> {
                calculateIntensityRangeByAge(age).light.low
            }

            PPHMVPAMaxHeartRateRatios.LIGHT_UPPER_RATIO -> {
                calculateIntensityRangeByAge(age).light.up
            }

            PPHMVPAMaxHeartRateRatios.MODERATE_LOWER_RATIO -> {
                calculateIntensityRangeByAge(age).moderate.low
            }

            PPHMVPAMaxHeartRateRatios.MODERATE_UPPER_RATIO -> {
                calculateIntensityRangeByAge(age).moderate.up
            }

            PPHMVPAMaxHeartRateRatios.VIGOROUS_LOWER_RATIO -> {
                calculateIntensityRangeByAge(age).vigorous.low
            }

            PPHMVPAMaxHeartRateRatios.VIGOROUS_UPPER_RATIO -> {
                calculateIntensityRangeByAge(age).vigorous.up
            }
        }
    }

    /**
     * Gets the HR intensity ranges based on age.
     *
     * @param age age of the user.
     */
    private fun calculateIntensityRangeByAge(age: Int): IntensityRange {
        // Age-based maximum heart rate, for example 220 - 40 = 180 at age 40. Every bound is a
        // ratio times this value.
        val maxHeartRateBasedOnAge: Double = 220 - age.toDouble()
        return IntensityRange(
            IntensityRangeUnit(
                PPHMVPAMaxHeartRateRatios.LIGHT_LOWER_RATIO.value * maxHeartRateBasedOnAge,
                PPHMVPAMaxHeartRateRatios.LIGHT_UPPER_RATIO.value * maxHeartRateBasedOnAge
            ), IntensityRangeUnit(
                PPHMVPAMaxHeartRateRatios.MODERATE_LOWER_RATIO.value * maxHeartRateBasedOnAge,
                PPHMVPAMaxHeartRateRatios.MODERATE_UPPER_RATIO.value * maxHeartRateBasedOnAge
            ), IntensityRangeUnit(
                PPHMVPAMaxHeartRateRatios.VIGOROUS_LOWER_RATIO.value * maxHeartRateBasedOnAge,
                PPHMVPAMaxHeartRateRatios.VIGOROUS_UPPER_RATIO.value * maxHeartRateBasedOnAge
            )
        )
    }

    /**
     * Handle unexpected zero-timestamp activity data entries.
     * Zero-timestamp points are dropped, except a single one at the first position.
     *
     * @param data List of PPHActivityData to be calculated.
     */
    private fun filterUnexpectedZeroTimestampPoints(data: List<PPHActivityData>): List<PPHActivityData> {
        // Empty and single-item lists are returned unchanged, even when the only point has
        // timestamp 0.
        if (data.size < 2) return data

        val indexedData = mutableListOf<Pair<Int, PPHActivityData>>()
        val filteredData = mutableListOf<PPHActivityData>()

        data.forEachIndexed { i, activityData ->
            if (activityData.timestamp == 0) {
                indexedData.add(Pair(i, activityData))
            } else {
                filteredData.add(activityData)
            }
        }

        // Only index 0 can match, so this list holds zero or one entry. A zero-timestamp point at
        // position 0 is put back at the front, and every later one is dropped.
        indexedData.filter { it.first == 0 }.let {
            if (it.size == 1) {
                filteredData.add(0, it[0].second)
            }
        }

        return filteredData
    }

}
