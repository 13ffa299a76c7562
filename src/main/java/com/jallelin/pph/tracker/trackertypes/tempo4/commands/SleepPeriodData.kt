package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.models.PPHTime
import com.jallelin.pph.tracker.models.SleepRecord

/**
 * Sleep period data is descriptive raw data of a sleep period.
 *
 */
data class SleepPeriodData(
    val index: Int,
    val indexNumberRange: String,
    val dataRowsCount: Int,
    val dataBytesCount: Int,
    val datetime: String,
    val lieOnBedTime: PPHTime,
    val getOutOfBedTime: PPHTime,
    val sleepAwakeTransitionsCount: Int,
    val sleepAwakeIntervals: List<SleepAwakeInterval>,
    val sleepRecordsDataCount: Int,
    val sleepRecords: List<SleepRecord>,
)
