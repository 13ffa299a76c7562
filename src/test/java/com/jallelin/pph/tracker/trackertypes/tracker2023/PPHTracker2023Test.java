/*
 * Tests the PPHTrackerManager module end to end by calling its methods through the Js helper. Most
 * tests first call connected(), which launches MainActivity, starts a Tracker2023Device built from
 * a JSON string, and then calls buildTracker and setup. The device records every frame it gets in
 * its received list, and commands() cuts each frame down to its first two characters so a test can
 * check the order of the commands. The TimeServer is static and created only once, so every test
 * in the run shares it, while each test gets its own device, which stop() shuts down afterwards.
 * Each call returns a Js.Result whose toString reads "resolve ..." or "reject ...".
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The jobs of the 2023 trackers (AXTRO4, 2228) through PPHTrackerManager, against the simulated tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PPHTracker2023Test {
    private static TimeServer timeServer;
    private final Js js = new Js();
    private Tracker2023Device device;

    /** Launches the app, starts the tracker (model, extra run data), builds the facade and sets it up. */
    private void connected(String model, String data, boolean sleepStatusCommand) throws Exception {
        js.launch(new Intent(Intent.ACTION_MAIN).setClassName("com.dradano", MainActivity.class.getName()));
        // The server is created lazily into a static field, so later tests reuse the first server
        // and its url().
        if (timeServer == null) {
            timeServer = new TimeServer();
        }
        // The data string is pasted in just before the closing brace, so it must be empty or start
        // with a comma, as the day and sleep lists in the tests below do.
        device = new Tracker2023Device(Js.map(Js.parse("{\"model\": \"" + model + "\", \"name\": \"T-2023\","
                + " \"password\": \"3C0102030405\", \"mac\": \"C0:FF:EE:A4:00:01\", \"uid\": \"T5C200001234\","
                + " \"clockOffsetMinutes\": 95" + data + "}"))).start();
        // The name and password match the device built above. The model, time server URL and
        // toggle are put in afterwards because they change from test to test.
        Map<String, Object> config = Js.map(Js.parse("{\"type\": \"BLETracker\", \"name\": \"T-2023\","
                + " \"uuid\": \"0000fff0-0000-1000-8000-00805f9b34fb\", \"password\": \"3C0102030405\","
                + " \"registeredAt\": \"2024-01-01T00:00:00+0800\", \"lastSyncedAt\": \"2024-06-01T00:00:00+0800\","
                + " \"age\": \"35\", \"height\": \"172\", \"weight\": \"68\", \"gender\": \"1\"}"));
        config.put("model", model);
        config.put("serverTimeUrl", timeServer.url());
        // The toggle is sent as the string "true" or "false". In the last test, turning it off
        // makes isSleepDataProcessingCompleted resolve true even though the device still reports
        // that sleep is being processed.
        config.put("sleepStatusCommandToggle", String.valueOf(sleepStatusCommand));
        assertTrue(call("buildTracker", config).resolved);
        Js.Result setup = call("setup", Js.map(Js.parse("{}")));
        // Passing the result as the assertion message shows the reject code and message when setup
        // fails.
        assertTrue(setup.toString(), setup.resolved);
    }

    /**
     * The arguments are wrapped in a JS list and sent to the module by its JS name, with 20000 as
     * the limit that js.call takes.
     */
    private Js.Result call(String method, Object... args) throws Exception {
        return js.call("PPHTrackerManager", method, Js.list(args), 20000);
    }

    private List<String> commands() {
        List<String> ids = new ArrayList<>();
        for (String frame : device.received) {
            // Each received frame is kept as hex text, so its first two characters are the command
            // byte, for example "62".
            ids.add(frame.substring(0, 2));
        }
        return ids;
    }

    @After
    public void stop() {
        if (device != null) {
            device.stop();
        }
    }

    @Test
    public void setupSendsPasswordProfileZonesThenTimezoneAndServerTime() throws Exception {
        connected("AXTRO4", "", true);
        // This checks the exact order of the writes during setup, so adding, dropping or
        // reordering any write makes it fail.
        assertEquals(List.of("3C", "02", "68", "41", "51", "50", "01"), commands());
        device.received.clear();
        // the tracker keeps GMT+8; getTime gives the offset to SG
        Map<String, Object> time = Js.map(Js.parse((String) call("getTime").value));
        assertEquals(0.0, time.get("timezoneOffsetHoursToSG"));
        assertTrue(call("setTime", 1766000000).resolved);
        // 1766000000 seconds is 2025-12-17T19:33:20Z, which is 03:33:20 the next day at +08:00.
        // Only the prefix up to the tens of seconds is compared, which leaves room for a few
        // seconds to pass before the read.
        assertTrue(Js.map(Js.parse((String) call("getTime").value)).get("datetime").toString().startsWith("2025-12-18T03:33:2"));
    }

    @Test
    public void getMacAddressIsAf4AndTheMacForAxtroFit4() throws Exception {
        connected("AXTRO4", "", true);
        // For AXTRO4 the result is "AF4-" followed by the device MAC with its colons removed.
        assertEquals("resolve \"AF4-C0FFEEA40001\"", call("getMacAddress").toString());
    }

    @Test
    public void getMacAddressOfAnAxtroFit4NotConnectedFails() throws Exception {
        js.launch(new Intent(Intent.ACTION_MAIN).setClassName("com.dradano", MainActivity.class.getName()));
        assertTrue(call("buildTracker", Js.parse("{\"type\": \"BLETracker\", \"model\": \"AXTRO4\", \"name\": \"T-2023\","
                + " \"uuid\": \"0000fff0-0000-1000-8000-00805f9b34fb\", \"password\": \"\", \"serverTimeUrl\": \"\","
                + " \"registeredAt\": \"2024-01-01T00:00:00+0800\"}")).resolved);
        // No device was started and setup was never called, yet buildTracker still resolves.
        // getMacAddress then rejects with code "7".
        assertEquals("reject {\"code\":\"7\",\"message\":\"invalid characteristic\"}", call("getMacAddress").toString());
    }

    @Test
    public void getMacAddressIsTheUidForTempo5C() throws Exception {
        connected("2228", "", true);
        assertEquals("resolve \"T5C200001234\"", call("getMacAddress").toString());
        // For 2228 the uid is returned, and the last frame the device received is command 62, so
        // the value is read from the tracker during the call.
        assertEquals("62", commands().get(commands().size() - 1));
    }

    @Test
    public void getStepsAndMvpaDataFailsWithMismatchDateWhenADayHasAnotherDate() throws Exception {
        // Day 0 carries 2500 steps and day 1 carries a date that cannot match the server date.
        connected("2228", ", \"days\": [{\"daysAgo\": 0, \"steps\": 2500}, {\"daysAgo\": 1, \"steps\": 7000, \"date\": \"2020-01-01\"}]", true);
        assertEquals(List.of(2500.0), Js.map(Js.parse(call("getStepsAndMvpaData", 1).json())).get("steps"));
        // Asking for 2 days reaches the mismatched day, and the whole call rejects with code "51"
        // instead of returning the one good day.
        assertEquals("reject {\"code\":\"51\",\"message\":\"Date in response does not match date calculated from server time\"}",
                call("getStepsAndMvpaData", 2).toString());
    }

    @Test
    public void anUnfinishedNightIsLeftOutWhileTheSleepStatusSaysInProgress() throws Exception {
        // The data holds two nights, one and two days ago, each made of three 60-unit stages, and
        // the device reports that sleep is still being processed.
        String night = ", \"sleepProcessing\": true, \"sleep\": [{\"daysAgo\": 1, \"at\": \"20:00\", \"stages\": \"1:60,3:60,1:60\"},"
                + " {\"daysAgo\": 2, \"at\": \"19:30\", \"stages\": \"1:60,3:60,1:60\"}]";
        connected("AXTRO4", night, true);
        assertEquals("resolve false", call("isSleepDataProcessingCompleted").toString());
        List<?> inProgress = (List<?>) Js.map(Js.parse((String) call("getSleepData", 2).value)).get("data");
        // The first device is stopped before reconnecting with the toggle off. The second device
        // is left for the @After method to stop.
        stop();
        connected("AXTRO4", night, false);
        assertEquals("resolve true", call("isSleepDataProcessingCompleted").toString());
        List<?> all = (List<?>) Js.map(Js.parse((String) call("getSleepData", 2).value)).get("data");
        assertEquals(2, all.size());
        assertEquals(1, inProgress.size());
        // The single night kept while processing is in progress has the same start time as the
        // second entry of the full list.
        assertEquals(Js.map(all.get(1)).get("startTime"), Js.map(inProgress.get(0)).get("startTime"));
    }
}
