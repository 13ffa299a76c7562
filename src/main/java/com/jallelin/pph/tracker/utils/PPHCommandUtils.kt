/*
 * Shared helpers for building and checking tracker command frames and for sync-day and date
 * handling. A request is a command-id element followed by zeros (generateBaseByte), closed by a
 * CRC element (appendCrcByte). Replies are judged by their first element and by getContentBytes.
 * parseHexArrayToDateString reports date failures as a PPHTrackerError rather than throwing.
 */
package com.jallelin.pph.tracker.utils

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.PPHTrackerDataException
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerRespondInvalidDateException
import com.jallelin.pph.tracker.models.PPHTrackerRespondMismatchedDateException
import com.jallelin.pph.tracker.models.ResponseStatus
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * Leaves requestBytesLength - 2 zero slots after the id, so the CRC element brings the frame to
 * full length: with the default 16, that is 15 elements before the CRC and 16 after.
 */
fun generateBaseByte(commandIdByte: Short, requestBytesLength: Int = 16): List<Short> {
    return listOf(commandIdByte) + List(requestBytesLength - 2) { 0 }
}

fun List<Short>.appendCrcByte(): ShortArray {
    // The CRC covers every element already present, including the id.
    val crc = this.map { it.toInt() }.calculateCrc().toShort()
    return (this + crc).toShortArray()
}

/**
 * An extension compiles to a static method that takes its receiver first, which would clash with
 * this same-signature function, so a distinct JVM name is needed.
 */
@JvmName("appendCrcByteOf")
fun appendCrcByte(bytes: List<Short>): ShortArray = bytes.appendCrcByte()

// An error response starts with [errorByte], followed by bytes 1..14 all equal to [expectedErrorValues].
fun ShortArray.isErrorResponse(errorByte: Short, expectedErrorValues: Short = 0xFF): Boolean {
    // slice(1..14) needs at least 15 elements, and element 0 and anything past index 14, such as a
    // trailing CRC, are not compared.
    return this.first() == errorByte
            && this.size >= 15
            && this.slice(1..14).all { it == expectedErrorValues }
}

@JvmName("isErrorResponseOf")
fun isErrorResponse(data: ShortArray, errorByte: Short, expectedErrorValues: Short = 0xFF): Boolean =
    data.isErrorResponse(errorByte, expectedErrorValues)

@JvmName("isErrorResponse2Of")
fun isErrorResponse2(data: ShortArray, errorByte: Short): Boolean = data.isErrorResponse2(errorByte)

@JvmName("isValidResponseOf")
fun isValidResponse(data: ShortArray, commandIdByte: Short): Boolean = data.isValidResponse(commandIdByte)

fun ShortArray.isErrorResponse2(errorByte: Short): Boolean {
  return this.isNotEmpty() && this.first() == errorByte
}

fun ShortArray.isValidResponse(commandIdByte: Short): Boolean {
    return this.isNotEmpty() && this.first() == commandIdByte
}

fun ShortArray.isValidResponse2(commandIdByte: Short): Boolean {
    // At least three elements are required, and a second element of 0xFF rejects the reply.
    return this.size > 2 && this[0] == commandIdByte && this[1] != 0xFF.toShort()
}

fun List<Short>.isAllZeros(): Boolean {
    // An empty list returns true.
    return this.all { it == 0.toShort() }
}

/*
 * Converts a string of paired hexadecimals to a list of integers.
 * @param param the string to convert
 * @return the list of integers
 * For example "3132" returns [49, 50]
 */
fun String.toPairedInts(): List<Int> {
    // An odd-length string leaves a one-digit last chunk, so "313" gives [49, 3]; a non-hex pair
    // throws NumberFormatException.
    return this.chunked(2).map {
        it.toInt(16)
    }
}

fun commandExecutionStatusByExpectedErrorCode(
    firstResponse: ShortArray,
    idByte: Short,
    expectedErrorCode: Short,
): ResponseStatus {
    // The id check runs first, so if idByte equals expectedErrorCode, the result is always
    // Success.
    return when {
        firstResponse[0] == idByte -> ResponseStatus.Success
        firstResponse[0] == expectedErrorCode -> ResponseStatus.Fail
        else -> ResponseStatus.Unrecognized
    }
}

fun commandExecutionStatusByAllFFBytes(
    firstResponse: ShortArray,
    idByte: Short,
): ResponseStatus {
    return when {
        firstResponse[0] != idByte -> ResponseStatus.Unrecognized
        // An array of two or fewer elements has empty content, which all() accepts, so it reports
        // Fail.
        firstResponse.getContentBytes().all { it == 0xFF.toShort() } -> ResponseStatus.Fail
        else -> ResponseStatus.Success
    }
}

fun Short.toHex(): String {
    return this.toInt().toHex()
}

fun Int.toHex(): String {
    // Pads to two digits, then adds one more zero if the length is odd: 0x5 gives "05" and 0x123
    // gives "0123".
    return this.toString(16).toUpperCase(Locale.ROOT).padStart(2, '0').let {
        it.padStart(it.length + (it.length % 2), '0')
    }
}

/**
 * Pads the value with leading zeros while making sure it's printed as 2 digits.
 * E.g. 100 => "100"
 * E.g. 30 => "30"
 * E.g. 2 => "02"
 */
fun Short.padStart(): String {
    return this.toString().padStart(2, '0')
}

fun Int.padStart(): String {
    return this.toShort().padStart()
}

fun ShortArray.getContentBytes(): List<Short> {
    // Drops the leading id element and the trailing CRC element, so a 16-element frame yields 14
    // content elements.
    return this.toList().drop(1).dropLast(1)
}

@JvmName("getContentBytesOf")
fun getContentBytes(data: ShortArray): List<Short> = data.getContentBytes()

fun getDaysToSync(days: Int, serverNow: Date, lastSyncedAt: Date, defaultDaysToSync: Int = 7): Int {
    // Either way the result is capped at defaultDaysToSync: with the default, days = 10 gives 7
    // and days = 3 gives 3.
    val resultDaysToSync = if (days <= 0) {
        // Without a positive [days], the count is derived from the time since the last sync.
      min(defaultDaysToSync, daysToSync(serverNow, lastSyncedAt))
    } else {
        min(defaultDaysToSync, days)
    }
    logger?.info(
        "", "GetDaysToSync based on params 1.days=$days " +
                "2.serverNow=${serverNow.format("yyyy-MM-dd'T'HH:mm:ssZ")} " +
                "3.lastSyncedAt=${lastSyncedAt.format("yyyy-MM-dd'T'HH:mm:ssZ")}, " +
                "and the resultDaysToSync is:${resultDaysToSync}"
    )
    return resultDaysToSync
}

fun getSleepDaysToSync(days: Int, serverNow: Date, lastSyncedAt: Date, isLastSleepSyncComplete: Boolean, defaultDaysToSync: Int = 8): Int {
    val daysToSync = if (days <= 0) daysToSync(serverNow, lastSyncedAt) else days
    // One extra day is added after a complete sleep sync and two otherwise: days = 3 gives 4 or 5,
    // and days = 10 gives min(8, 11) = 8.
    val realDaysToSync = daysToSync + if (isLastSleepSyncComplete) 1 else 2
    val resultDaysToSync = min(defaultDaysToSync, realDaysToSync)

    logger?.info(
        "getSleepDaysToSync", "GetSleepDaysToSync based on params 1.days=$days " +
                "2.serverNow=${serverNow.format("yyyy-MM-dd'T'HH:mm:ssZ")} " +
                "3.lastSyncedAt=${lastSyncedAt.format("yyyy-MM-dd'T'HH:mm:ssZ")}, " +
                "4.isLastSleepSyncComplete=$isLastSleepSyncComplete, " +
                "and the resultDaysToSync is:${resultDaysToSync}"
    )
    return resultDaysToSync
}

fun List<Short>.removeTrailingZeros(): List<Short> {
    // Element 12 holds the count of two-element record sets, so the list must have at least 13
    // elements.
    val recordSets = this[12].toInt()
    val realDataLengthWithoutHeader = recordSets * 2 + 1
    val dataEndIndex = this.indexOfLast { it != 0.toShort() }
    val dataEndIndexWithHeader = realDataLengthWithoutHeader + 12
    // Zeros inside the expected data are kept: with 3 sets the end index is 19, so a 30-element
    // list whose last nonzero element is at index 15 keeps 20 elements; otherwise the list is cut
    // after its last nonzero element.
    return if (dataEndIndex < dataEndIndexWithHeader && dataEndIndexWithHeader < this.size) {
        this.take(realDataLengthWithoutHeader + 12 + 1)
    } else {
        this.take(dataEndIndex + 1)
    }
}

@JvmName("removeTrailingZerosOf")
fun removeTrailingZeros(data: List<Short>): List<Short> = data.removeTrailingZeros()

/**
 * @returns date string in yyyy-MM-dd format
 * @throws PPHTrackerRespondInvalidDateException if [dateArray] contains invalid date numbers
 * @throws PPHTrackerRespondMismatchedDateException if the date in [dateArray] does not match [serverNow]
 *         minus [dayIndex] days
 */
@Throws(PPHTrackerDataException::class)
private fun parseDateArray(dateArray: ShortArray, serverNow: Date, dayIndex: Int): String {
    if (dateArray.size != 3) {
        throw PPHTrackerRespondInvalidDateException(
            "Date array has wrong size: ${dateArray.size}"
        )
    }
    // Each element is padded to two digits and the first gets a "20" prefix, so an element of 7
    // becomes "07".
    val date = "20${dateArray[0].padStart()}-${dateArray[1].padStart()}-${dateArray[2].padStart()}"
    if (!isValidDateString(date)) {
        throw PPHTrackerRespondInvalidDateException("Date is invalid: $date")
    }
    // The reply for dayIndex n must name the day n days before serverNow.
    val dateFromServerNow = addDays(serverNow, -dayIndex).toGMT8YYYYMMDDString()
    if (date != dateFromServerNow) {
        throw PPHTrackerRespondMismatchedDateException(
            "Date from tracker ($date) does not match date calculated from server ($dateFromServerNow)"
        )
    }
    return date
}

/**
 * Used to handle a common error check action of parseDateArray.
 *
 * @returns Pair
 *   * first element is @returns from parseDateArray(). null if exception occurs during parseDateArray()
 *   * second element is an error when exceptions occur during parseDateArray()
 */
fun parseHexArrayToDateString(
    hexArray: ShortArray,
    serverNow: Date,
    dayIndex: Int,
    commandName: String = "",
): Pair<String?, PPHTrackerError?> = try {
    Pair(parseDateArray(hexArray, serverNow, dayIndex), null)
} catch (e: Exception) {
    logger?.error(commandName, "Error in parsing date array [${hexArray.toHexString(",")}] for day index $dayIndex: ${e.message}")
    Pair(
        null,
        when (e) {
            is PPHTrackerRespondInvalidDateException -> PPHTrackerError.InvalidDate
            is PPHTrackerRespondMismatchedDateException -> PPHTrackerError.MismatchDate
            else -> PPHTrackerError.Unknown
        }
    )
}
