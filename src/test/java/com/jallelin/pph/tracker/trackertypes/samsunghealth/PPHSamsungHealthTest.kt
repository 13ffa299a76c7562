/*
 * Drives the Samsung Health tracker end to end under Robolectric. Each test sets up the simulated
 * Samsung Health app through SamsungHealthSteps, then calls PPHTrackerManager methods through the
 * Js bridge the way script code does, and checks the resolved values or the rejection codes. Calls
 * follow the order app state, buildTracker, setup, then the data call. Tests repeat app() or
 * build() partway through to change availability, grants or the configured device. A local
 * TimeServer supplies the server time URL, and setting its status makes that lookup fail.
 */
package com.jallelin.pph.tracker.trackertypes.samsunghealth

import android.content.Intent
import com.dradano.start.Js
import com.dradano.start.SamsungHealthSteps
import com.dradano.start.TimeServer
import com.samsung.android.sdk.healthdata.HealthDeviceManager
import com.samsung.android.sdk.healthdata.SamsungHealthApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Samsung Health jobs through PPHTrackerManager, as JS calls them. */
@RunWith(RobolectricTestRunner::class)
class PPHSamsungHealthTest {
    /**
     * One bridge per test instance; launch() starts its activity, and every PPHTrackerManager call
     * below goes through it.
     */
    private val js = Js()
    /**
     * Its URL goes into each tracker config as serverTimeUrl; a test sets its status to make the
     * time lookup fail, and stop() shuts it down after each test.
     */
    private val time = TimeServer()

    @Before
    fun launch() {
        // Clears simulated app state left by an earlier test before this test's defaults are
        // applied.
        SamsungHealthApp.reset()
        js.launch(Intent(Intent.ACTION_MAIN))
        // Default state: all five data types are granted and there are four devices, two of them
        // the Combined and all_target entries that the device list must leave out.
        app("""{"granted": ["step_count", "heart_rate", "exercise", "sleep", "sleep_stage"], "devices": [
            {"uuid": "watch-1", "manufacturer": "Samsung", "model": "SM-R890", "customName": "Galaxy Watch4"},
            {"uuid": "phone-1", "manufacturer": "Samsung"}, {"uuid": "c", "manufacturer": "Combined"},
            {"uuid": "a", "manufacturer": "all_target"}]}""")
    }

    @After
    fun stop() {
        time.stop()
    }

    /**
     * Parses the JSON description and hands it as a map to the simulated Samsung Health app.
     */
    private fun app(json: String) = SamsungHealthSteps.run(Js.map(Js.parse(json)))

    /**
     * Calls a PPHTrackerManager method with the given arguments and waits up to 10000 ms for it to
     * resolve or reject.
     */
    private fun call(method: String, vararg args: Any): Js.Result = js.call("PPHTrackerManager", method, Js.list(*args), 10000)

    /**
     * The name selects whose records count: the default matches the watch in the default state,
     * and a name with no records leads to a rejection in the steps test.
     */
    private fun build(name: String = "watch-1") = call("buildTracker", Js.parse("""{"type": "SamsungHealth",
        "model": "SamsungHealth", "name": "$name", "uuid": "", "password": "", "serverTimeUrl": "${time.url()}",
        "registeredAt": "2026-01-05T09:00:00+0800", "age": "30"}"""))

    /**
     * Both flags go in as the strings "true" or "false", not as booleans.
     */
    private fun setup(sleep: Boolean, popup: Boolean) =
        call("setup", Js.parse("""{"enableSleepTracking": "$sleep", "showPermissionPopup": "$popup"}"""))

    /**
     * Reads the code field from a rejection's JSON, e.g. "18".
     */
    private fun code(result: Js.Result) = Js.map(Js.parse(result.json()))["code"]

    private fun json(result: Js.Result) = Js.parse(result.json())

    @Test
    fun setupChecksTheReadPermissionsAndAsksOnlyWithThePopup() {
        app("""{"available": false}""")
        build()
        // With the app unavailable, setup rejects with 18 even though the popup is allowed.
        assertEquals("18", code(setup(true, true)))
        app("""{"available": true, "granted": ["step_count", "heart_rate", "exercise"]}""")
        build()
        // Sleep and sleep_stage are not granted, so with sleep tracking on setup rejects with 19.
        // This happens with and without the popup while the app grants nothing on request.
        assertEquals("19", code(setup(true, false)))
        build()
        assertEquals("19", code(setup(true, true)))
        build()
        // With sleep tracking off, the three granted types are enough.
        assertTrue(setup(false, false).resolved)
        app("""{"grantOnRequest": true}""")
        build()
        // Once the app grants on request, the popup path asks for the missing types and setup
        // resolves; the sleep_stage grant shows the request included it.
        assertTrue(setup(true, true).resolved)
        assertTrue("com.samsung.health.sleep_stage" in SamsungHealthApp.granted)
    }

    @Test
    fun deviceListLeavesOutCombinedAndAllTarget() {
        build()
        // Listing devices before setup rejects with the same code 18 as an unavailable app.
        assertEquals("18", code(call("getAvailableDeviceList")))
        setup(false, false)
        // Combined and all_target are left out, and a missing model or customName comes back as an
        // empty string.
        assertEquals(Js.parse("""[{"deviceId": "watch-1", "manufacturer": "Samsung", "model": "SM-R890", "customName": "Galaxy Watch4"},
            {"deviceId": "phone-1", "manufacturer": "Samsung", "model": "", "customName": ""}]"""), json(call("getAvailableDeviceList")))
    }

    @Test
    fun stepsAndMvpaPerDayForTheConfiguredDevice() {
        // Yesterday's exercise: fifteen one-minute heart-rate samples from 18:00, with %02d
        // filling in the minute.
        val live = listOf(120, 130, 135, 140, 146, 150, 152, 155, 150, 147, 145, 140, 135, 130, 125).withIndex()
            .joinToString { """{"start_time": "today-1 18:%02d", "heart_rate": ${it.value}}""".format(it.index) }
        // Today has two watch counts (1200 + 800 = 2000) and yesterday has 1500. The count four
        // days ago falls outside a two-day window, and the 5000 from the phone must not count for
        // a watch-1 tracker.
        app("""{"records": {"step_count": [{"deviceuuid": "watch-1", "create_time": "today 08:00", "count": 1200},
            {"deviceuuid": "watch-1", "create_time": "today 08:30", "count": 800},
            {"deviceuuid": "watch-1", "create_time": "today-1 18:05", "count": 1500},
            {"deviceuuid": "watch-1", "create_time": "today-4 09:00", "count": 999},
            {"deviceuuid": "phone-1", "create_time": "today 09:00", "count": 5000}],
            "heart_rate": [{"deviceuuid": "watch-1", "create_time": "today 08:00", "heart_rate": 72}],
            "exercise": [{"deviceuuid": "watch-1", "live_data": [$live]}]}}""")
        build()
        setup(false, false)
        // Two days, today first.
        val result = Js.map(json(call("getStepsAndMvpaData", 2.0)))
        assertEquals(listOf(2000.0, 1500.0), result["steps"])
        assertEquals(listOf(0.0, 17.0), result["mvpas"])
        assertEquals(listOf(0.0, 10.0), result["vigorousMvpas"])
        // Today's raw rows are [minute of day, heart rate, cumulative steps]. 08:00 is minute 480
        // with heart rate 72 and 1200 steps. 08:30 is minute 510 with no reading (0) and 1200 +
        // 800 = 2000 steps.
        assertEquals(listOf(listOf(480.0, 72.0, 1200.0), listOf(510.0, 0.0, 2000.0)), (result["raw"] as List<*>)[0])
        // Asking for 10 days yields 7 step entries.
        assertEquals(7, (Js.map(json(call("getStepsAndMvpaData", 10.0)))["steps"] as List<*>).size)
        // A failing server-time lookup makes the data call reject with 12.
        time.status = 500
        assertEquals("12", code(call("getStepsAndMvpaData", 2.0)))
        // A tracker named after a device that has no records rejects with 21, now that the time
        // server answers again.
        build("watch-2")
        setup(false, false)
        time.status = 200
        assertEquals("21", code(call("getStepsAndMvpaData", 2.0)))
    }

    @Test
    fun sleepSessionsWithTheirStages() {
        // s1 is last night on the watch, s2 is on the phone, and s3 is more than a week back. Only
        // s1 should come back for three days of watch-1 data.
        app("""{"records": {"sleep": [
            {"datauuid": "s1", "deviceuuid": "watch-1", "start_time": "today-1 23:10:30", "end_time": "today 06:40:30", "create_time": "today 06:45"},
            {"datauuid": "s2", "deviceuuid": "phone-1", "start_time": "today-1 22:00", "end_time": "today 06:00", "create_time": "today 06:05"},
            {"datauuid": "s3", "deviceuuid": "watch-1", "start_time": "today-9 22:00", "end_time": "today-8 06:00", "create_time": "today-8 06:05"}],
            "sleep_stage": [{"sleep_id": "s1", "start_time": "today-1 23:10:30", "end_time": "today 01:00:30", "stage": 40002},
            {"sleep_id": "s1", "start_time": "today 01:00:30", "end_time": "today 03:00:30", "stage": 40003},
            {"sleep_id": "s1", "start_time": "today 03:00:30", "end_time": "today 06:20:30", "stage": 40004},
            {"sleep_id": "s1", "start_time": "today 06:20:30", "end_time": "today 06:40:30", "stage": 40001},
            {"sleep_id": "s2", "start_time": "today-1 22:00", "end_time": "today 06:00", "stage": 40002}]}}""")
        build()
        setup(true, false)
        // getSleepData resolves with a JSON string, so the value is parsed a second time.
        val sessions = Js.map(Js.parse(call("getSleepData", 3.0).value as String))["data"] as List<*>
        assertEquals(1, sessions.size)
        val session = Js.map(sessions[0])
        // Seconds are kept: the session runs 23:10:30 to 06:40:30, and substring(11) drops the
        // date part.
        assertEquals("23:10:30~06:40:30", "${(session["startTime"] as String).substring(11)}~${(session["endTime"] as String).substring(11)}")
        // Stage codes 40002, 40003, 40004 and 40001 come back as LIGHT, DEEP, REM and SAWAKE, in
        // interval order.
        assertEquals(listOf("LIGHT", "DEEP", "REM", "SAWAKE"), (session["intervals"] as List<*>).map { Js.map(it)["sleepStageCategory"] })
    }

    @Test
    fun macAddressIsEmptySetTimeDoesNothingTearDownDisconnects() {
        build()
        setup(false, false)
        // For this tracker type getMacAddress resolves with an empty string.
        assertEquals("", call("getMacAddress").value)
        // setTime takes epoch seconds and simply resolves.
        assertTrue(call("setTime", 1767600000.0).resolved)
        val manager = js.module("PPHTrackerManager")
        // Reads the manager module's private tracker field by reflection to reach its
        // healthDataStore.
        val tracker = manager.javaClass.getDeclaredField("tracker").apply { isAccessible = true }.get(manager) as PPHSamsungHealth
        call("teardownDevice")
        // After teardown the store is disconnected, so asking it for devices throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { HealthDeviceManager(tracker.healthDataStore).allDevices }
    }
}
