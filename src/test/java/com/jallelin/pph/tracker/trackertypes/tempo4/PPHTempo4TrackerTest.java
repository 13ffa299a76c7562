/*
 * Runs PPHTrackerManager's Tempo4 jobs against a simulated Tempo4Device under Robolectric. The
 * bridge, a time server and the device are started before every test. setUp builds a model 1963
 * tracker with the device's password, and each test then calls setup, which sends the
 * configuration frames, before any data or settings call. The device keeps every frame it receives
 * and serves its configured days, activity and sleep, so tests check both the frames sent and the
 * values resolved. The firmware tests write a DFU package and follow the Nordic DFU service's
 * intent and broadcasts.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradano.MainActivity;
import com.dradano.start.Js;
import com.dradano.start.Tempo4Device;
import com.dradano.start.TimeServer;
import com.jallelin.pph.tracker.ota.Tempo4OTA;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Tempo4 (model "1963") jobs through PPHTrackerManager, against the simulated tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PPHTempo4TrackerTest {
    /**
     * The bridge whose activity also hosts the OTA object in the last test.
     */
    private final Js js = new Js();
    private TimeServer timeServer;
    /**
     * Holds the frames it receives and the DFU target, which tests read after each call.
     */
    private Tempo4Device device;

    @Before
    public void setUp() throws Exception {
        js.launch(new Intent(Intent.ACTION_MAIN).setClassName("com.dradano", MainActivity.class.getName()));
        timeServer = new TimeServer();
        // Two step days with an empty day between them, one activity block today, and two sleep
        // periods yesterday, only one of which is expected back as a session.
        device = new Tempo4Device(Js.map(Js.parse("{\"name\": \"T4-1963\", \"address\": \"C0:FF:EE:19:63:01\","
                + " \"password\": \"3C0102030405\", \"uid\": \"T4A100001234\", \"firmware\": \"1.4.2\", \"battery\": 76,"
                + " \"charging\": true, \"days\": [{\"daysAgo\": 0, \"steps\": 5234}, {\"daysAgo\": 2, \"steps\": 3120}],"
                + " \"activity\": [{\"daysAgo\": 0, \"at\": \"07:30\", \"minutes\": 25, \"level\": [150, 156, 148, 161], \"steps\": 110}],"
                + " \"sleep\": [{\"daysAgo\": 1, \"at\": \"23:10\", \"stages\": \"2:30,1:60,3:25,2:90\"},"
                + " {\"daysAgo\": 1, \"at\": \"13:00\", \"stages\": \"2:40\"}]}"))).start();
        // Every test starts with a built tracker; resolved is boxed, hence the comparison with
        // true.
        assertEquals(true, buildTracker("3C0102030405").resolved);
    }

    @After
    public void tearDown() {
        device.stop();
        timeServer.stop();
    }

    /**
     * Only the password varies, so a test can rebuild the tracker with a wrong one.
     */
    private Js.Result buildTracker(String password) throws Exception {
        Map<String, Object> config = Js.map(Js.parse("{\"type\": \"BLETracker\", \"model\": \"1963\", \"name\": \"T4-1963\","
                + " \"uuid\": \"0000fff0-0000-1000-8000-00805f9b34fb\", \"registeredAt\": \"2024-01-01T00:00:00+0800\","
                + " \"lastSyncedAt\": \"2024-06-01T00:00:00+0800\", \"age\": \"35\", \"height\": \"172\", \"weight\": \"68\"}"));
        // The server's URL is known only once it runs, so it is put into the parsed map
        // afterwards.
        config.put("serverTimeUrl", timeServer.url());
        config.put("password", password);
        return call("buildTracker", config);
    }

    private Js.Result call(String method, Object... args) throws Exception {
        // Waits up to 30000 ms for the call to resolve or reject.
        return js.call("PPHTrackerManager", method, Js.list(args), 30000);
    }

    private Js.Result setUpDevice() throws Exception {
        return call("setup", Js.parse("{\"enableSleepTracking\": \"true\"}"));
    }

    /**
     * Gives the day that lies daysAgo whole days of 86400000 ms before now, as a Singapore-zone
     * date, because that is how the sleep dates are expected.
     */
    private static String sgDay(int daysAgo) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        return format.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    @Test
    public void setupSendsPasswordProfileTimeParamsAndHeartRateZonesAndAWrongPasswordFails() throws Exception {
        assertEquals(true, setUpDevice().resolved);
        // The first two hex characters of each received frame are its command byte, in the order
        // setup sends them.
        assertEquals(List.of("3C", "04", "02", "01", "03", "68"),
                device.received.stream().map(frame -> frame.substring(0, 2)).collect(java.util.stream.Collectors.toList()));
        // The password frame is the configured password followed by one more byte.
        assertEquals("3C01020304054B", device.received.get(0));
        assertEquals("03808080818180810000000000000086", device.received.get(4));

        // Rebuilding with a password the device doesn't hold makes the next setup reject with a
        // password message.
        buildTracker("3C0102030406");
        Js.Result wrong = setUpDevice();
        assertEquals(false, wrong.resolved);
        assertTrue(wrong.json(), wrong.json().contains("Failed to send password"));
    }

    @Test
    public void getMacAddressIsTheTwelveCharacterUid() throws Exception {
        setUpDevice();
        // The resolved value is the device's uid, not its Bluetooth address.
        assertEquals("T4A100001234", call("getMacAddress").value);
    }

    @Test
    public void setTimeThenGetTimeReadsTheTrackerClock() throws Exception {
        setUpDevice();
        assertEquals(true, call("setTime", 1766000000).resolved);
        String time = (String) call("getTime").value;
        // The clock reads back in Singapore time, matched only to the tens of seconds so a few
        // elapsed seconds still pass, with a 0.0 offset to Singapore.
        assertTrue(time, time.startsWith("{\"datetime\":\"2025-12-18T03:33:2") && time.endsWith("\"timezoneOffsetHoursToSG\":0.0}"));
    }

    @Test
    public void stepsAndMvpaOfTheLastDaysWithGapsFilled() throws Exception {
        setUpDevice();
        Js.Result result = call("getStepsAndMvpaData", 3);
        assertEquals(true, result.resolved);
        String json = result.json();
        // Three days, today first; the day without data in between is filled with 0.
        assertTrue(json, json.contains("\"steps\":[5234.0,0.0,3120.0]"));
        // The one 25-minute activity block yields 23 MVPA minutes today, all of them vigorous.
        assertTrue(json, json.contains("\"mvpas\":[23.0,0.0,0.0]"));
        assertTrue(json, json.contains("\"vigorousMvpas\":[23.0,0.0,0.0]"));
    }

    @Test
    public void sleepSessionsFromTheSleepRowsDropThoseUnderTwoHours() throws Exception {
        setUpDevice();
        // Two days of sleep resolve as a JSON string.
        String sleep = (String) call("getSleepData", 2).value;
        // The session starts 23:05 yesterday and ends 02:35 today, both in Singapore dates.
        assertTrue(sleep, sleep.startsWith("{\"data\":[{\"sleepType\":\"STAGE\",\"sleepDate\":\"" + sgDay(1)
                + "\",\"startTime\":\"" + sgDay(1) + "T23:05:00\",\"endTime\":\"" + sgDay(0) + "T02:35:00\""));
        // Splitting on sleepType counts the sessions: one, since the afternoon period is dropped.
        assertEquals(1, sleep.split("\"sleepType\"").length - 1);
        assertTrue(sleep, sleep.contains("{\"sleepStageCategory\":\"DEEP\",\"intervalStartDateTime\":\"" + sgDay(1)
                + "T23:35:00\",\"intervalEndDateTime\":\"" + sgDay(0) + "T00:35:00\"}"));
    }

    @Test
    public void trackerParamsAreReadBackAfterSetting() throws Exception {
        setUpDevice();
        assertEquals("{\"autoSleepTracking\":true}", call("getTrackerParams").value);
        assertEquals(true, call("setTrackerParams", false).value);
        // The new setting reads back.
        assertEquals("{\"autoSleepTracking\":false}", call("getTrackerParams").value);
    }

    @Test
    public void setLastSyncedFlagReachesTheTracker() throws Exception {
        setUpDevice();
        assertEquals(true, call("setLastSyncedFlag").value);
        // The simulated device records that the flag arrived.
        assertTrue(device.lastSynced);
    }

    @Test
    public void firmwareVersionAndBatteryLevel() throws Exception {
        setUpDevice();
        assertEquals("1.4.2", call("getFirmwareVersion").value);
        // Battery level and charging flag come from the device's configuration.
        assertEquals("{\"batteryLevel\":76,\"isCharging\":true}", call("getBatteryLevel").value);
    }

    @Test
    public void updateFirmwareSwitchesToDfuModeAndStartsTheDfuServiceTowardsDfu1963e() throws Exception {
        setUpDevice();
        // Writes a test DFU package under target/ for the update to send.
        Tempo4Device.writeDfuPackage("target/tempo4-test-dfu.zip", 4096);
        // Called without keeping the result; only its effects on the device are checked.
        js.call("PPHTrackerManager", "updateFirmware", Js.list("Dfu1963e", "target/tempo4-test-dfu.zip"), 15000);
        // The last frame sent before the update is the one that switches the tracker to DFU mode.
        assertEquals("47000000000000000000000000000047", device.received.get(device.received.size() - 1));
        // The DFU service starts asynchronously, so this polls for its intent for up to 5000 ms.
        assertTrue(Js.waitFor(() -> device.dfuTarget != null && device.dfuTarget.serviceIntent != null, 5000));
        // The service is aimed at the address of the device's DFU target.
        assertEquals(device.dfuTarget.address,
                device.dfuTarget.serviceIntent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
    }

    @Test
    public void theUpdateStopsListeningOnceItHasEnded() {
        Tempo4OTA ota = new Tempo4OTA(js.activity.get());
        List<String> results = new ArrayList<>();
        // Records each completion's error as a string.
        ota.setComplete(error -> { results.add(String.valueOf(error)); return Unit.INSTANCE; });
        ota.startOta("Dfu1963e", "C0:FF:EE:19:63:02", new File("target/tempo4-test-dfu.zip"));
        // A progress broadcast whose value ends the update.
        Intent done = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS")
                .putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", -6);
        LocalBroadcastManager.getInstance(js.activity.get()).sendBroadcastSync(done);
        // Sent twice: once the update has ended no listener is left, so completion is recorded
        // only once.
        LocalBroadcastManager.getInstance(js.activity.get()).sendBroadcastSync(done);
        assertEquals(List.of("null"), results);
    }
}
