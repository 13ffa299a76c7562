/*
 * Checks how PPHTrackerConfiguration turns a map of string keys into typed settings. Every test
 * starts from the same required map. One test shows the defaults for absent or unparsable optional
 * keys, one shows each optional key parsed, and one shows which missing or malformed keys make the
 * constructor throw.
 */
package com.jallelin.pph.tracker.models

import com.jallelin.pph.tracker.utils.format
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The tracker configuration that JS passes to buildTracker: required keys, defaults, parsing. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PPHTrackerConfigurationTest {
    private val required = mapOf(
        "type" to "BLETracker", "model" to "AXTRO3", "name" to "AXTRO3-7A02", "uuid" to "", "password" to "3132",
        "serverTimeUrl" to "http://127.0.0.1:18765/", "registeredAt" to "2026-12-01T08:00:00+0800"
    )

    @Test
    fun defaultsApplyToAbsentKeys() {
        // An unparsable lastSyncedAt does not throw; it falls back to the date asserted below,
        // whereas a bad registeredAt throws in the last test.
        val config = PPHTrackerConfiguration(required + ("lastSyncedAt" to "not a date"))
        assertEquals(listOf<Any>(PPHGender.Female, 30, 170, 60, 30000L, 15000L, true, false),
            with(config) { listOf(gender, age, height, weight, timeout, operationTimeout, isLastSleepSyncComplete, sleepStatusCommandToggle) })
        assertEquals("2019-12-02T00:00:00", config.lastSyncedAt.format("yyyy-MM-dd'T'HH:mm:ss"))
        assertEquals("2026-12-01T08:00:00", config.registeredAt.format("yyyy-MM-dd'T'HH:mm:ss"))
    }

    @Test
    fun givenKeysAreParsed() {
        val config = PPHTrackerConfiguration(required + mapOf(
            "gender" to "1", "age" to "52", "height" to "181", "weight" to "77", "timeoutInSeconds" to "45",
            "isLastSleepSyncComplete" to "FALSE", "sleepStatusCommandToggle" to "True", "lastSyncedAt" to "2026-12-10T21:30:00+08:00"
        ))
        // Gender "1" reads as Male, the 45 seconds become 45000 ms, and the booleans parse in any
        // letter case. With a timeout given, operationTimeout is 30000 rather than the default
        // 15000.
        assertEquals(listOf<Any>(PPHGender.Male, 52, 181, 77, 45000L, 30000L, false, true),
            with(config) { listOf(gender, age, height, weight, timeout, operationTimeout, isLastSleepSyncComplete, sleepStatusCommandToggle) })
        assertEquals("2026-12-10T21:30:00", config.lastSyncedAt.format("yyyy-MM-dd'T'HH:mm:ss"))
    }

    @Test
    fun incompleteOrInvalidConfigurationsThrow() {
        // A timeout of 20 seconds is refused while 45 is accepted above, so 20 lies outside the
        // accepted range.
        listOf(required - "uuid", required - "model", required + ("timeoutInSeconds" to "20"),
            required + ("registeredAt" to "yesterday"), required + ("age" to "thirty")).forEach {
            assertThrows(Exception::class.java) { PPHTrackerConfiguration(it) }
        }
    }
}
