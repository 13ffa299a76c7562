/*
 * Date and time helpers that read and write wall-clock values in Singapore time (GMT+8), whatever
 * the device's own zone is. Formatters from dateFormatter and calendars from getCalendarSG fix
 * that zone, and most other functions build on them: cutting a date to its day, minute-of-day
 * values, rounding to 5-minute stamps, durations, and short-list encodings of dates and timezone
 * offsets. Most extension functions have a top-level twin whose @JvmName lets Java call it as a
 * plain static method.
 */
package com.jallelin.pph.tracker.utils

import com.jallelin.pph.tracker.models.PPHTime

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

const val ISO_DATETIME = "yyyy-MM-dd'T'HH:mm:ssZ"
const val ISO_DATETIME_2 = "yyyy-MM-dd'T'HH:mm:ss"
const val ISO_DATE = "yyyy-MM-dd"

const val BASE_UNIX_TIMESTAMP = 1567296000 // Sun, 01 Sep 2019 00:00:00 UTC

/**
 * Keeps only the Singapore hour and minute, so seconds and milliseconds are dropped.
 */
fun Date.toPPHTime(): PPHTime {
    val c = getCalendarSG(this)
    val hourNum = c.get(Calendar.HOUR_OF_DAY)
    val minuteNum = c.get(Calendar.MINUTE)
    return PPHTime(hourNum, minuteNum)
}

/**
 * Truncates now to Singapore midnight, then counts days from lastSyncedAt, rounding up and
 * counting both ends: a sync exactly two days before today's midnight gives ceil(2.0)+1 = 3, and a
 * sync earlier today gives ceil(negative fraction)+1 = 1.
 */
fun Date.daysToSync(lastSyncedAt: Date): Int {
    return ceil(
        (
            dateFormatter(ISO_DATE)
                .let { it.parse(it.format(this)) }!!
                .time - lastSyncedAt.time
            ) / 86400000.0
    ).toInt() + 1
}

@JvmName("daysToSyncOf")
fun daysToSync(now: Date, lastSyncedAt: Date): Int = now.daysToSync(lastSyncedAt)

/**
 * Returns epoch milliseconds: the later of seven days before now and one day before the last sync,
 * so the window never reaches back more than a week.
 */
fun Date.getTimeToSyncFrom(lastSyncedAt: Date): Long {
    return max(this.addDays(-7).time, lastSyncedAt.addDays(-1).time)
}

@JvmName("getTimeToSyncFromOf")
fun getTimeToSyncFrom(now: Date, lastSyncedAt: Date): Long = now.getTimeToSyncFrom(lastSyncedAt)

fun Date.startOfToday(): Date {
    // Formatting to yyyy-MM-dd and parsing back drops the time of day, giving 00:00 Singapore time
    // of the same date.
    return dateFormatter(ISO_DATE).let { it.parse(it.format(this)) }!!
}

@JvmName("startOfTodayOf")
fun startOfToday(date: Date): Date = date.startOfToday()

fun Date.offsetDate(offset: Int): Date {
    // The Long literal makes the multiplication run in Long, so large offsets cannot overflow Int;
    // days are fixed 24-hour spans.
    val newTime = this.time + offset * 86400000L
    return Date(newTime)
}

@JvmName("offsetDateOf")
fun offsetDate(date: Date, offset: Int): Date = date.offsetDate(offset)

fun Date.isSameDayWith(date: Date): Boolean {
    val formatter = dateFormatter(ISO_DATE)
    // Compares Singapore calendar dates, so 23:59 and 00:01 of the next Singapore day differ even
    // though they are two minutes apart.
    return formatter.format(this) == formatter.format(date)
}

fun Date.toInt(): Int {
    // convert date to minutes of day, note: 12am to 12am = 1440 minutes
    val s = dateFormatter("HH:mm").format(this)

    // "13:45" splits into 13 and 45, giving 13 * 60 + 45 = 825.
    return with(s.split(":")) {
        this[0].toInt() * 60 + this[1].toInt()
    }
}

fun Date.distanceTo(date: Date): Double {
    // Counts elapsed 24-hour spans plus one, not calendar days: equal instants give 1, and 36
    // hours later gives floor(1.5 + 1) = 2.
    return floor(((this.time - date.time) / 86400000.0) + 1)
}

fun Date.toGMT8YYYYMMDDString(): String {
    return dateFormatter("yyyy-MM-dd").format(this)
}

fun Date.format(pattern: String): String {
    val format = SimpleDateFormat(pattern, Locale.ROOT)
    format.timeZone = TimeZone.getTimeZone("Asia/Singapore")
    return format.format(this)
}

@JvmName("formatOf")
fun format(date: Date, pattern: String): String = date.format(pattern)

fun fromYYYYMMDDString(yyyymmddString: String): Date {
    return dateFormatter("yyyy-MM-dd").parse(yyyymmddString)!!
}

fun timestampToMinuteOfDaySGTime(timestampInMs: Long): Long {
    // Takes the UTC time of day in minutes and shifts it by 480 minutes (8 hours), wrapping past
    // midnight: 16:30 UTC is 990, and (990 + 480) % 1440 = 30, which is 00:30 in Singapore.
    return ((timestampInMs % (24 * 60 * 60 * 1000)) / 1000 / 60 + 480) % 1440
}

/**
 * Each call builds a new formatter, so a caller can change it, as isValidDateString does with
 * isLenient, without touching any other caller.
 */
fun dateFormatter(pattern: String): SimpleDateFormat {
    val format = SimpleDateFormat(pattern, Locale.ROOT)
    format.timeZone = TimeZone.getTimeZone("Asia/Singapore")
    return format
}

fun toHHMM(minutesOfDay: Int): PPHTime {
    // 0 to 1440
    var minutes = minutesOfDay
    // Values above 1440 are clamped to 24:00, so 1500 gives PPHTime(24, 0); values below zero are
    // not clamped.
    if (minutesOfDay > 24 * 60) minutes = 24 * 60
    val h = minutes / 60 // floor
    val m = minutes % 60
    return PPHTime(h, m)
}

/**
 * Any parse failure yields null rather than an exception; the default pattern has no zone field,
 * so the input is read as Singapore time.
 */
fun toDate(input: String, format: String = ISO_DATETIME_2): Date? {
    val dateFormatter = dateFormatter(format)
    return try {
        dateFormatter.parse(input)
    } catch (e: Exception) {
        null
    }
}

@JvmName("toDateOf")
fun String.toDate(dateFormatStr: String = ISO_DATETIME_2): Date? = toDate(this, dateFormatStr)

fun isAt5MinsStamp(input: Date): Boolean {
    val singaporeCalendar = getCalendarSG(input)
    val minute = singaporeCalendar[Calendar.MINUTE]

    return minute % 5 == 0
}

/**
 * Works on minutes only, so seconds are kept: 10:07:20 gains 3 minutes to 10:10:20, and 10:05:30
 * counts as already on a stamp and is returned unchanged.
 */
fun roundUpTo5Mins(input: Date): Date {
    val singaporeCalendar = getCalendarSG(input)
    val minute = singaporeCalendar[Calendar.MINUTE]

    val addMinutes = if (minute % 5 == 0) {
        0
    } else {
        5 - (minute % 5)
    }

    return input.addMinutes(addMinutes)
}

fun roundDownTo5Mins(input: Date): Date {
    val singaporeCalendar = getCalendarSG(input)
    val minute = singaporeCalendar[Calendar.MINUTE]

    // 10:07:45 loses 2 minutes to 10:05:45; a minute already divisible by 5 subtracts nothing.
    val addMinutes = -(minute % 5)

    return input.addMinutes(addMinutes)
}

fun isBefore12Noon(input: Date): Boolean {
    val singaporeCalendar = getCalendarSG(input)
    val h = singaporeCalendar[Calendar.HOUR_OF_DAY]
    val m = singaporeCalendar[Calendar.MINUTE]
    val s = singaporeCalendar[Calendar.SECOND]

    val secondOfDay = h * 60 * 60 + m * 60 + s

    // Noon itself, 43200 seconds, counts as not before noon.
    if (secondOfDay < 12 * 60 * 60)
        return true

    return false
}

/**
 * Rounds the lower bound up and the upper bound down, then emits every 5-minute stamp between
 * them, leaving out a rounded bound that equals the original bound. From 10:00 to 10:20, the span
 * is 20 minutes, so 4 steps, and the loop gives 10:05, 10:10 and 10:15. From 10:02 to 10:13 it
 * gives 10:05 and 10:10.
 */
fun getIntermediate5MinsStamps(lowerBound: Date, upperBound: Date): List<Date> {
    // the initial lowerBound and upperBound shall not be in it

    val ceil = roundUpTo5Mins(lowerBound)
    val floor = roundDownTo5Mins(upperBound)

    // getDurationMins returns null when the rounded bounds meet or cross, which is read here as an
    // empty span.
    val timeSpanMins = getDurationMins(ceil, floor) ?: 0
    val numOf5MinsIn = timeSpanMins / 5

    // Bounds around a single stamp round to it from both sides: 10:02 and 10:07 give 10:05.
    if (ceil == floor && lowerBound.time < ceil.time && ceil.time < upperBound.time) return listOf(ceil)
    if (numOf5MinsIn == 0) return listOf()

    val stamps = mutableListOf<Date>()

    if (lowerBound.time < ceil.time)
        stamps.add(ceil)

    for (i in 1 until numOf5MinsIn) {
        stamps.add(ceil.addMinutes(i * 5))
    }

    if (floor.time < upperBound.time)
        stamps.add(floor)

    return stamps
}

fun Date.addDays(offset: Int): Date {
    return Date(this.time + offset * 86400000L)
}

fun Date.addMinutes(offset: Int): Date {
    return Date(this.time + offset * 60 * 1000)
}

@JvmName("addDaysOf")
fun addDays(date: Date, offset: Int): Date = date.addDays(offset)

@JvmName("addMinutesOf")
fun addMinutes(date: Date, offset: Int): Date = date.addMinutes(offset)

/**
 * Throws a plain Exception above 1440; exactly 1440 gives (24, 0).
 */
fun toTime(minutesOfDay: Int): Pair<Int, Int> {
    // 0 to 1440
    if (minutesOfDay > 24 * 60) throw Exception("x")
    val h = minutesOfDay / 60 // floor
    val m = minutesOfDay % 60
    return Pair(h, m)
}

fun getCalendarSG(date: Date?): Calendar {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("Singapore"))
    // With a null date, the calendar keeps the current time that Calendar.getInstance gave it.
    if (date != null) {
        calendar.time = date
    }
    return calendar
}

fun getCalendarSG(unixTimestamp: Long): Calendar {
    return getCalendarSG(Date(unixTimestamp))
}

fun getGMT8TimestampInSeconds(dateTime: DateTime): Int {
    val calendar = getCalendarSG(null)

    // The month goes straight to Calendar, which counts January as 0. This set call leaves
    // MILLISECOND untouched, so it keeps the current millisecond, and the division below then
    // drops it.
    calendar.set(
        dateTime.year,
        dateTime.month,
        dateTime.day,
        dateTime.hour,
        dateTime.minute,
        dateTime.second
    )

    // Whole seconds are truncated from milliseconds before narrowing to Int.
    return (calendar.timeInMillis / 1000).toInt()
}

/**
 * Generate a GMT +0800 Date from the input dateTime
 */
fun getGMT8Date(dateTime: DateTime): Date {
    val calendar = getCalendarSG(null)

    // Unlike the seconds variant, the returned Date keeps the current millisecond left over from
    // getCalendarSG(null).
    calendar.set(
        dateTime.year,
        dateTime.month,
        dateTime.day,
        dateTime.hour,
        dateTime.minute,
        dateTime.second
    )

    return calendar.time
}

fun getDurationMins(start: Date, end: Date): Int? {
    // Null when end is not strictly after start; partial minutes are truncated, so 90 seconds
    // gives 1.
    if (end.before(start) || end.equals(start))
        return null

    return ((end.time - start.time) / 1000 / 60).toInt()
}

fun getDurationSeconds(start: Date, end: Date): Int? {
    if (end.before(start) || end.equals(start))
        return null

    return ((end.time - start.time) / 1000).toInt()
}

fun getOvernightDurationMins(start: PPHTime, end: PPHTime): Int? {
    val arbitraryStartDateString = "2000-01-01"
    val dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss"

    // Both times are placed on the same fixed day, so only their order matters; null comes back
    // when either formatted time fails to parse.
    val startDate = toDate("${arbitraryStartDateString}T${start.format()}", dateTimeFormat)
    var endDate = toDate("${arbitraryStartDateString}T${end.format()}", dateTimeFormat)

    if (startDate == null || endDate == null)
        return null

    // An end at or before the start is moved to the next day: 22:00 to 06:00 gives 480 minutes,
    // and equal times give 1440.
    if (endDate.before(startDate) || endDate.equals(startDate)) {
        endDate = toDate("2000-01-02T${end.format()}", dateTimeFormat)!! // get the date next day
    }

    return ((endDate.time - startDate.time) / 1000 / 60).toInt()
}

@JvmName("getOvernightDurationMinsOf")
fun PPHTime.getOvernightDurationMins(end: PPHTime): Int? = getOvernightDurationMins(this, end)

/**
 * Six Singapore-time values: years since 2000, month from 1 to 12, day, hour, minute and second.
 */
fun encodeDate(date: Date): List<Short> {
    val calendar = getCalendarSG(date)
    val result = mutableListOf<Short>()
    result.add((calendar.get(Calendar.YEAR) - 2000).toShort())
    result.add((calendar.get(Calendar.MONTH) + 1).toShort()) // based from 0
    result.add(calendar.get(Calendar.DAY_OF_MONTH).toShort())
    result.add(calendar.get(Calendar.HOUR_OF_DAY).toShort())
    result.add(calendar.get(Calendar.MINUTE).toShort())
    result.add(calendar.get(Calendar.SECOND).toShort())
    return result
}

fun getTimezoneOffsetHoursToSG(systemCurrentTimezone: TimeZone = TimeZone.getDefault()): Double {
    val now = System.currentTimeMillis()
    val singaporeOffset = TimeZone.getTimeZone("Asia/Singapore").getOffset(now)
    val phoneOffset = systemCurrentTimezone.getOffset(now)
    // Positive when the device is ahead of Singapore: a GMT+9 device gives (9 - 8) hours = 1.0.
    return (phoneOffset - singaporeOffset) / 3600000.0
}

fun encodeTimezoneOffset(timezoneOffsetHoursToSG: Double): List<Short>? {
    // handle only in 30 minutes step
    if (timezoneOffsetHoursToSG / 0.5 % 1 != 0.0) {
        return null
    }

    val negative = timezoneOffsetHoursToSG < 0

    // convert to minutes so can avoid floating point
    val minutes: Int = abs(timezoneOffsetHoursToSG * 60).toInt()

    // convert to Byte List and the bits
    var h = minutes / 256
    // The high value holds minutes / 256 and the low value the remainder; bit 0x80 of the high
    // value marks a negative offset. For -2.5 hours, 150 minutes gives h = 0 and l = 150, and the
    // sign bit makes the result [128, 150].
    val l = minutes - h * 256

    if (negative) h = h or 0x80 // 10000000

    return listOf(h.toShort(), l.toShort())
}

fun decode2BytesTimezoneOffset(highByteOffset: Short, lowByteOffset: Short): Double {
    val resultHexString = highByteOffset.toHex() + lowByteOffset.toHex()
    // The sign comes from the first character of the high value's bit string. The magnitude is the
    // joined hex string without its first character, read as minutes and divided by 60 to give
    // hours.
    val negative = highByteOffset.toBitString().substring(0, 1) == "1"
    val withOutNegativeBitHexString = resultHexString.substring(1)
    var result = withOutNegativeBitHexString.toInt(16) / 60.0

    if (negative)
        result *= -1

    return result
}

fun encodeTimezoneOffsetTo3Bytes(timezoneOffsetHours: Double): List<Short>? {
    // only multiples of 0.5 hours are allowed
    if (timezoneOffsetHours / 0.5 % 1 != 0.0) {
        return null
    }

    val offsetMinutes = (timezoneOffsetHours * 60).toInt()

    // byte 0: non-negative = 0x01, negative = 0x02
    // byte 1: hours
    // byte 2: minutes

    val result = mutableListOf<Short>(0, 0, 0)

    // For -5.5 hours, offsetMinutes is -330, so the result is [0x02, 5, 30].
    if (offsetMinutes >= 0) {
        result[0] = 0x01
    } else {
        result[0] = 0x02
    }

    val min = abs(offsetMinutes)
    result[1] = (min / 60).toShort()
    result[2] = (min % 60).toShort()

    return result
}

fun getMinsOfDay(date: Date): Int {
    val calendar = getCalendarSG(date)
    val hours = calendar.get(Calendar.HOUR_OF_DAY)
    val minutes = calendar.get(Calendar.MINUTE)
    // Gives 0 to 1439, computed from Singapore calendar fields rather than from a formatted
    // string.
    return hours * 60 + minutes
}

fun differentDayWithGapMoreThan5Mins(d1: Date, d2: Date): Boolean {
    // The earlier date is passed first, because getDurationSeconds returns null unless end is
    // after start. Equal dates are on the same day, so the || short-circuits before the !! can see
    // that null.
    val twoIsBeforeOne = d2.before(d1)

    val durationSeconds = if (twoIsBeforeOne) {
        getDurationSeconds(d2, d1)
    } else {
        getDurationSeconds(d1, d2)
    }

    // 23:58 and 00:02 the next day are on different days, but only 240 seconds apart, so this
    // returns false.
    return !(d1.isSameDayWith(d2) || durationSeconds!! <= 5 * 60) // not same day and gap more than 5 mins
}

fun isValidDateString(input: String, pattern: String = "yyyy-MM-dd"): Boolean {
    val dateFormat = dateFormatter(pattern)
    // A strict parse rejects out-of-range fields such as 2023-02-30 instead of rolling them into
    // the next month.
    dateFormat.isLenient = false
    return try {
        dateFormat.parse(input)
        true
    } catch (e: Exception) {
        false
    }
}

fun Int.isValidHour(): Boolean {
    return this in 0..23
}

fun Int.isValidMinute(): Boolean {
    return this in 0..59
}
