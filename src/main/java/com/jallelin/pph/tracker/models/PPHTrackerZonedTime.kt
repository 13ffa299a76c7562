/*
 * Pairs a datetime string with timezoneOffsetHoursToSG, held as a Double so that fractional hour
 * offsets fit.
 */
package com.jallelin.pph.tracker.models

data class PPHTrackerZonedTime(val datetime: String, val timezoneOffsetHoursToSG: Double)
