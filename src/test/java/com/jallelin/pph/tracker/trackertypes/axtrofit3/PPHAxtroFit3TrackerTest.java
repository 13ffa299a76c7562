/*
 * Runs the AXTRO3 jobs through the JS facade inside the launched app, against a simulated tracker
 * described by the DEVICE JSON. Each test launches the app, starts a fresh device, and builds and
 * sets up the tracker. connected also clears the frames received so far, so a test sees only the
 * command bytes its own job sends. The time server sits in a static field and is started once for
 * all tests, while stop only stops the device.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3;

import android.content.Intent;

import com.dradano.MainActivity;
import com.dradano.start.Js;
import com.dradano.start.TimeServer;
import com.dradano.start.Tracker2023Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The AxtroFit3 (AXTRO3) jobs through PPHTrackerManager, against the simulated tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PPHAxtroFit3TrackerTest {
    /**
     * The device clock runs 30 minutes off. Yesterday has a 30-minute heart-rate session at 18:00
     * and a night of sleep stages starting at 20:10, and today and yesterday have step totals.
     */
    static final String DEVICE = "{\"model\": \"AXTRO3\", \"name\": \"AXTRO3-0001\", \"address\": \"C0:FF:EE:A3:00:01\","
            + " \"password\": \"3C0102030405\", \"firmware\": \"2.3.1\", \"battery\": 40, \"clockOffsetMinutes\": -30,"
            + " \"days\": [{\"daysAgo\": 0, \"steps\": 5234}, {\"daysAgo\": 1, \"steps\": 8012}],"
            + " \"heartRate\": [{\"daysAgo\": 1, \"at\": \"18:00\", \"minutes\": 30, \"hr\": [160, 165], \"steps\": 120}],"
            + " \"sleep\": [{\"daysAgo\": 1, \"at\": \"20:10\", \"stages\": \"1:30,3:60,2:30,1:90\"}]}";
    /**
     * Static, so one time server is created on the first setup and reused by later tests.
     */
    private static TimeServer timeServer;
    private final Js js = new Js();
    private Tracker2023Device device;

    /** Launches the app, starts the tracker, builds the facade and sets it up. */
    private Js.Result setUp(String password) throws Exception {
        js.launch(new Intent(Intent.ACTION_MAIN).setClassName("com.dradano", MainActivity.class.getName()));
        if (timeServer == null) {
            timeServer = new TimeServer();
        }
        device = new Tracker2023Device(Js.map(Js.parse(DEVICE))).start();
        Map<String, Object> config = Js.map(Js.parse("{\"type\": \"BLETracker\", \"model\": \"AXTRO3\", \"name\": \"AXTRO3-0001\","
                + " \"uuid\": \"0000fff0-0000-1000-8000-00805f9b34fb\", \"registeredAt\": \"2024-01-01T00:00:00+0800\","
                + " \"lastSyncedAt\": \"2024-06-01T00:00:00+0800\", \"age\": \"35\", \"height\": \"172\", \"weight\": \"68\", \"gender\": \"1\"}"));
        config.put("password", password);
        config.put("serverTimeUrl", timeServer.url());
        assertTrue(call("buildTracker", config).resolved);
        return call("setup", Js.map(Js.parse("{\"enableSleepTracking\": \"true\"}")));
    }

    private Js.Result connected() throws Exception {
        Js.Result setup = setUp("3C0102030405");
        assertTrue(setup.toString(), setup.resolved);
        device.received.clear();
        return setup;
    }

    private Js.Result call(String method, Object... args) throws Exception {
        return js.call("PPHTrackerManager", method, Js.list(args), 20000);
    }

    /**
     * Each frame is a hex string, so its first two characters are the command byte.
     */
    private List<String> commands() {
        List<String> ids = new ArrayList<>();
        for (String frame : device.received) {
            ids.add(frame.substring(0, 2));
        }
        return ids;
    }

    /**
     * Parses a local date-time as Singapore time, the zone in which the tracker times are
     * compared.
     */
    private static Date sg(String datetime) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Singapore"));
        return format.parse(datetime);
    }

    @After
    public void stop() {
        if (device != null) {
            device.stop();
        }
    }

    @Test
    public void setupSendsPasswordParamsProfileAndZonesThenSetsTheClockThatIsOff() throws Exception {
        setUp("3C0102030405");
        // password, get params, profile, set params, heart-rate zones; then time and timezone read, set
        assertEquals(List.of("3C", "81", "02", "80", "68", "41", "51", "01", "50"), commands());
        String clock = Js.map(Js.parse((String) call("getTime").value)).get("datetime").toString();
        // Once setup has corrected the 30-minute offset, the tracker's clock reads within one
        // minute of the phone's.
        assertTrue(clock, Math.abs(sg(clock).getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void setupWithAWrongPasswordFails() throws Exception {
        Js.Result setup = setUp("3C0102030406");
        assertTrue(setup.toString(), setup.settled && !setup.resolved);
        // Only the password frame goes out; setup stops after the device refuses it.
        assertEquals(List.of("3C"), commands());
    }

    @Test
    public void getMacAddressReadsTheSixBytes() throws Exception {
        connected();
        assertEquals("resolve \"C0FFEEA30001\"", call("getMacAddress").toString());
    }

    @Test
    public void setTimeSetsTheTrackersClockThatGetTimeReads() throws Exception {
        connected();
        // 1766000000 is read back in Singapore time as 2025-12-18T03:33:2x, and the zone offset to
        // Singapore is zero.
        assertTrue(call("setTime", 1766000000).resolved);
        Map<String, Object> time = Js.map(Js.parse((String) call("getTime").value));
        assertTrue(time.toString(), time.get("datetime").toString().startsWith("2025-12-18T03:33:2"));
        assertEquals(0.0, time.get("timezoneOffsetHoursToSG"));
    }

    @Test
    public void getStepsAndMvpaDataGivesStepsAndMvpaPerDayNewestFirstWithGapsFilled() throws Exception {
        connected();
        Map<String, Object> data = Js.map(Js.parse(call("getStepsAndMvpaData", 3).json()));
        // Steps run newest first, and the third day has no data, so it is filled with 0.
        assertEquals(List.of(5234.0, 8012.0, 0.0), data.get("steps"));
        // Only yesterday has a session: the 30 minutes from 18:00 at 160 and 165 beats a minute,
        // which comes out at 33.
        assertEquals(List.of(0.0, 33.0, 0.0), data.get("mvpas"));
        // One 07 step request and one 91 heart-rate request go out for each of the three days.
        assertEquals(List.of("07", "07", "07", "91", "91", "91"), commands());
    }

    @Test
    public void getSleepDataBuildsTheNightFromTheSleepPages() throws Exception {
        connected();
        Map<String, Object> data = Js.map(Js.parse((String) call("getSleepData", 2).value));
        List<?> sessions = (List<?>) data.get("data");
        assertEquals(1, sessions.size());
        Map<String, Object> night = Js.map(sessions.get(0));
        assertEquals("STAGE", night.get("sleepType"));
        assertTrue(night.get("startTime").toString().endsWith("T20:10:00"));
        // The stages add up to 30+60+30+90 = 210 minutes, so the night that starts at 20:10 ends
        // at 23:40.
        assertTrue(night.get("endTime").toString().endsWith("T23:40:00"));
    }

    @Test
    public void trackerParamsAreReadAndSet() throws Exception {
        connected();
        assertEquals("resolve \"{\\\"autoSleepTracking\\\":true}\"", call("getTrackerParams").toString());
        assertEquals("resolve true", call("setTrackerParams", false).toString());
        // The value set with setTrackerParams is what the next getTrackerParams reads back.
        assertEquals("resolve \"{\\\"autoSleepTracking\\\":false}\"", call("getTrackerParams").toString());
    }

    @Test
    public void setLastSyncedFlagSends85() throws Exception {
        connected();
        assertEquals("resolve true", call("setLastSyncedFlag").toString());
        assertEquals(List.of("8501000000000000000000000000" + "0086"), device.received);
    }

    @Test
    public void getFirmwareVersionReadsThreeNumbers() throws Exception {
        connected();
        assertEquals("resolve \"2.3.1\"", call("getFirmwareVersion").toString());
    }

    @Test
    public void getBatteryLevelIsTheLevelTimesTwenty() throws Exception {
        connected();
        assertEquals("resolve \"{\\\"batteryLevel\\\":40,\\\"isCharging\\\":false}\"", call("getBatteryLevel").toString());
    }

    @Test
    public void updateFirmwareSendsTheFileWithProgressAndFailsForAMissingOne() throws Exception {
        connected();
        File image = File.createTempFile("axtro3", ".bin");
        Files.write(image.toPath(), new byte[5000]);
        // Clearing the messages keeps only those from this update.
        js.messages.clear();
        assertEquals("resolve null", call("updateFirmware", "AXTRO3-0001", image.getPath()).toString());
        List<String> progress = new ArrayList<>();
        for (Js.Message message : js.messages) {
            if (message.name().equals("FirmwareUpdateProgress")) {
                progress.add(message.json(1));
            }
        }
        // Progress arrives in ten steps of 10 percent, ending at 100.
        assertEquals(List.of("10", "20", "30", "40", "50", "60", "70", "80", "90", "100"), progress);
        // A path that does not exist rejects with code 103.
        assertEquals("reject {\"code\":\"103\",\"message\":\"OTA Firmware update failed\"}",
                call("updateFirmware", "AXTRO3-0001", image.getPath() + ".missing").toString());
    }
}
