/*
 * Runs TempoX jobs through V1Jobs against a simulated TempoXDevice that is started before each
 * test, with the jobs closed after. Tests first run setup with a model and password; in these
 * tests it resolves only for model 1810 with the device's password. The data calls then read the
 * device's configured step counts and minute samples. Results are compared as "resolve …" or
 * "reject …" strings. The last test drives PPHTempoXCommandCenter directly, without the bridge.
 */
package com.jallelin.pph.tracker.trackertypes.tempox;

import com.dradano.start.GlideHRDevice;
import com.dradano.start.Js;
import com.dradano.start.TempoXDevice;
import com.jallelin.pph.tracker.trackertypes.V1Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The jobs of a TempoX tracker (1810, 1811) through PPHTrackerManager, against a simulated TempoX. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PPHTempoXTrackerTest {
    /**
     * The password both simulated devices hold; setup with another one is rejected.
     */
    private static final String PASSWORD = "3C3132333400000000000000000000";
    private V1Jobs jobs;
    private TempoXDevice device;

    @Before
    public void start() throws Exception {
        jobs = new V1Jobs();
        // Three step days and two days of [minute, heart rate, steps] samples; the third day has
        // steps but no samples.
        device = new TempoXDevice(Js.map(Js.parse("{\"name\": \"1810\", \"address\": \"C0:18:10:00:00:01\","
                + " \"password\": \"" + PASSWORD + "\", \"mac\": \"18100C0FFEE00001\", \"steps\": [8421, 10342, 65536],"
                + " \"samples\": [[[420, 80, 1500], [480, 126, 2100], [485, 130, 2600], [490, 134, 3100], [495, 128, 3600],"
                + " [500, 131, 4100], [505, 127, 4500], [510, 90, 4700], [1080, 150, 6000], [1085, 156, 6600], [1090, 160, 7200],"
                + " [1095, 152, 7800], [1100, 100, 8000]], [[600, 124, 3000], [605, 129, 3500], [610, 133, 4000], [615, 126, 4500]]]}")));
    }

    @After
    public void stop() {
        jobs.close();
    }

    private String setup(String model, String password) throws Exception {
        return jobs.setup(jobs.config(model, "", password, false));
    }

    @Test
    public void setupRefusesAWrongPasswordAndGlideHRsReplyThenSendsProfileAndTime() throws Exception {
        // A wrong password is rejected as parse failed, code 10.
        assertEquals("reject {\"code\":\"10\",\"message\":\"parse failed\"}", setup("1810", "3C3939393900000000000000000000"));
        new GlideHRDevice(Js.map(Js.parse("{\"name\": \"1811\", \"address\": \"C0:18:11:00:00:02\", \"password\": \"" + PASSWORD + "\"}")));
        // A GlideHR device answers for model 1811 with the right password, and setup still
        // rejects.
        assertEquals("reject {\"code\":\"10\",\"message\":\"parse failed\"}", setup("1811", PASSWORD));

        assertEquals("resolve null", setup("1810", PASSWORD));
        // The profile reaches the device before the time frame, which is the last frame received.
        assertArrayEquals(new int[]{1, 40, 172, 68}, device.profile);
        byte[] timeFrame = device.received.get(device.received.size() - 1);
        assertEquals(1, timeFrame[0]);
        // The year byte is BCD, so its hex digits equal the year minus 2000.
        assertEquals(String.valueOf(ZonedDateTime.now().getYear() - 2000), String.format("%02x", timeFrame[1]));
    }

    @Test
    public void setupTimesOutWithoutTheDeviceAndStepsThenTimeOutToo() throws Exception {
        Map<String, Object> config = jobs.config("1811", "", PASSWORD, false);
        // Without timeoutInSeconds and with no 1811 device present, setup ends in a scanning
        // timeout.
        config.remove("timeoutInSeconds");
        assertEquals("reject {\"code\":\"1\",\"message\":\"scanning timeout\"}", jobs.setup(config));
        // no tracker: the server time arrives, and the operation timer (15 s) ends the call
        assertEquals("reject {\"code\":\"15\",\"message\":\"operation timed out\"}", jobs.call("getStepsAndMvpaData", 1));
    }

    @Test
    public void getMacAddressGivesTheIdentifierOneNibbleAByte() throws Exception {
        setup("1810", PASSWORD);
        assertEquals("resolve \"18100c0ffee00001\"", jobs.call("getMacAddress"));
    }

    @Test
    public void setTimeRefusesADateBeforeSeptember2019AndSendsTheLocalTimeInBcd() throws Exception {
        setup("1810", PASSWORD);
        // One second before the cutoff, so it is rejected as param invalid.
        assertEquals("reject {\"code\":\"2\",\"message\":\"param invalid\"}", jobs.call("setTime", 1567295999));
        assertEquals("resolve null", jobs.call("setTime", 1767225600));
        // Expected frame: 01, then local year minus 2000, month, day, hour, minute and second,
        // printed as decimal so each matches its BCD byte's hex digits.
        ZonedDateTime local = Instant.ofEpochSecond(1767225600).atZone(ZoneId.systemDefault());
        String expected = String.format("01%02d%02d%02d%02d%02d%02d", local.getYear() - 2000, local.getMonthValue(),
                local.getDayOfMonth(), local.getHour(), local.getMinute(), local.getSecond());
        StringBuilder sent = new StringBuilder();
        // Only the first seven bytes of the last frame are compared.
        for (byte b : Arrays.copyOf(device.received.get(device.received.size() - 1), 7)) {
            sent.append(String.format("%02x", b));
        }
        assertEquals(expected, sent.toString());
    }

    @Test
    public void getStepsAndMvpaDataGivesEachDayTodayFirst() throws Exception {
        setup("1810", PASSWORD);
        // Today first, with mvpas 40, 15 and 0; raw holds each day's samples as doubles and an
        // empty list for the day without samples.
        assertEquals("resolve {\"vigorousMvpas\":[15.0,0.0,0.0],\"raw\":[[[420.0,80.0,1500.0],[480.0,126.0,2100.0],[485.0,130.0,2600.0],"
                + "[490.0,134.0,3100.0],[495.0,128.0,3600.0],[500.0,131.0,4100.0],[505.0,127.0,4500.0],[510.0,90.0,4700.0],"
                + "[1080.0,150.0,6000.0],[1085.0,156.0,6600.0],[1090.0,160.0,7200.0],[1095.0,152.0,7800.0],[1100.0,100.0,8000.0]],"
                + "[[600.0,124.0,3000.0],[605.0,129.0,3500.0],[610.0,133.0,4000.0],[615.0,126.0,4500.0]],[]],\"steps\":[8421.0,10342.0,65536.0],\"mvpas\":[40.0,15.0,0.0]}",
                jobs.call("getStepsAndMvpaData", 3));
    }

    @Test
    public void stepsWithoutHeartRateStillComplete() {
        List<String> completed = new CopyOnWriteArrayList<>();
        // The callback gets the error, the data and the mac; only the error is kept.
        PPHTempoXCommandCenter center = new PPHTempoXCommandCenter(V1Jobs.connect(device.address), PPHTempoXDataProcessorTest.CONFIG,
                (e, data, mac) -> {
                    completed.add(String.valueOf(e));
                    return Unit.INSTANCE;
                });
        // A steps action for one day, with no heart-rate action queued.
        center.initActions(new PPHTempoXAction[]{new PPHTempoXStepsAction(1)});
        // START runs the queued actions asynchronously, so the test polls for a completion for up
        // to 10000 ms.
        center.dispatch(new PPHTempoXAction(ActionType.START));
        Js.waitFor(() -> !completed.isEmpty(), 10000);
        // no heart-rate day to pair the steps with
        assertEquals("[ParseFailed]", completed.toString());
    }
}
