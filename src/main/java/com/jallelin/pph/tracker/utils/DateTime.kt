package com.jallelin.pph.tracker.utils

/**
 * A calendar date and time of day, read by getGMT8TimestampInSeconds and getGMT8Date.
 */
data class DateTime(val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int, val second: Int)
