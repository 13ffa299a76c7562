/*
 * Checks the frame byte helpers and the day-count helpers directly on literal values.
 */
package com.jallelin.pph.tracker.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Byte helpers of the tracker frames (CRC, BCD, big-endian, time zone bytes) and days-to-sync. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PPHTrackerBytesAndDaysTest {

    @Test
    fun crcIsTheLowByteOfTheSum() {
        // 0x3C + 0xFF + 0x02 is 0x13D, and only its low byte, 0x3D, is appended.
        assertArrayEquals(shortArrayOf(0x3C, 0xFF, 0x02, 0x3D), listOf<Short>(0x3C, 0xFF, 0x02).appendCrcByte())
        val request = generateBaseByte(0x22).appendCrcByte()
        assertEquals(16, request.size)
        // The base frame is 15 bytes, and its bytes after 0x22 add nothing to the sum modulo 256,
        // so the CRC equals 0x22.
        assertEquals(0x22.toShort(), request.last())
        val password = encodeCrcHexCommand("3C0102".padEnd(30, '0'))!!
        // The 30 hex characters give 15 bytes, and their CRC is 0x3C + 1 + 2 = 0x3F.
        assertEquals(listOf(0x3C, 1, 2) + List(12) { 0 } + 0x3F, password.toIntList())
    }

    @Test
    fun bcdBigEndianAndTimezoneBytes() {
        assertEquals(0x42.toShort(), 42.toShort().toBcdBytes())
        assertEquals("80", 0x80.toByte().toHexString())
        assertEquals(65536, listOf(1, 0, 0).convertBigEndian())
        assertEquals(0x0102, listOf(1, 2).convertBigEndian())
        assertEquals(0x1234, shortArrayOf(0x12, 0x34, 0x56).parseHexRangeAsInt(0, 2))
        // 5.5 hours is 330 minutes, which is 0x01 and 74 as two bytes, and the sign sets the high
        // bit, giving 0x81.
        assertEquals(listOf<Short>(0x81, 74), encodeTimezoneOffset(-5.5))
        assertEquals(-5.5, decode2BytesTimezoneOffset(0x81, 74), 0.0)
        // 5.25 gives null instead of bytes.
        assertEquals(null, encodeTimezoneOffset(5.25))
    }

    @Test
    fun oneFiveMinuteStampBetweenBoundsIsKept() {
        val stamps = getIntermediate5MinsStamps("2026-12-11T10:02:00".toDate()!!, "2026-12-11T10:07:00".toDate()!!)
        // Only 10:05 lies between 10:02 and 10:07, and neither bound is itself a 5-minute stamp.
        assertEquals(listOf("2026-12-11T10:05:00".toDate()), stamps)
    }

    @Test
    fun daysToSyncCountFromTheLastSync() {
        val now = "2026-12-11T09:00:00".toDate()!!
        val yesterdayEvening = "2026-12-10T18:00:00".toDate()!!
        val longAgo = "2026-11-01T18:00:00".toDate()!!
        assertEquals(2, now.daysToSync(yesterdayEvening))
        // The last sync was at 18:00 the day before, which gives 2. A request of 10 gives 7, a
        // request of 3 gives 3, and 0 with a sync weeks ago also gives 7.
        assertEquals(listOf(2, 7, 3, 7), listOf(0 to yesterdayEvening, 10 to yesterdayEvening, 3 to yesterdayEvening, 0 to longAgo)
            .map { (days, lastSyncedAt) -> getDaysToSync(days, now, lastSyncedAt) })
        // For sleep, the same sync gives 3 when processing is complete and 4 when it is not, and a
        // sync weeks ago gives 8.
        assertEquals(listOf(3, 4, 8), listOf(true to yesterdayEvening, false to yesterdayEvening, true to longAgo)
            .map { (complete, lastSyncedAt) -> getSleepDaysToSync(0, now, lastSyncedAt, complete) })
    }
}
