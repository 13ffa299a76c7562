/*
 * Runs the AxtroFit2 model through the JS facade against the same simulated AxtroFit device under
 * its own address, then checks its data processor on raw replies. Each test sets up a fresh V1Jobs
 * and device, and closing V1Jobs resets the simulator after it.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2;

import com.dradano.start.AxtroFitDevice;
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration;
import com.jallelin.pph.tracker.trackertypes.V1Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** AxtroFit2 ("AXTRO_FIT_2") jobs through PPHTrackerManager against the simulated tracker, and its frame rules. */
@RunWith(RobolectricTestRunner.class)
public class PPHAxtroFit2TrackerTest {
    private V1Jobs jobs;

    @Before
    public void start() throws Exception {
        jobs = new V1Jobs();
        new AxtroFitDevice(V1Jobs.device("AXTRO_FIT_2", V1Jobs.AXTRO_UUID, V1Jobs.AXTRO_PASSWORD, "C4:7C:8D:6A:3E:02"));
    }

    @After
    public void stop() {
        jobs.close();
    }

    /**
     * registeredToday is false, so registration and last sync lie on earlier days and no
     * registration-day trimming applies.
     */
    private Map<String, Object> config(String password) {
        return jobs.config("AXTRO_FIT_2", V1Jobs.AXTRO_UUID, password, false);
    }

    @Test
    public void setupRejectsARefusedPasswordAndResolvesWithTheRightOne() throws Exception {
        // The refused password rejects with code 10, as it does for the first AxtroFit model.
        assertEquals("reject {\"code\":\"10\",\"message\":\"parse failed\"}", jobs.setup(config("3C0E0D0C0B0A0908070605040302")));
        assertEquals("resolve null", jobs.setup(config(V1Jobs.AXTRO_PASSWORD)));
    }

    @Test
    public void getMacAddress() throws Exception {
        jobs.setup(config(V1Jobs.AXTRO_PASSWORD));
        assertEquals("resolve \"C47C8D6A3E02\"", jobs.call("getMacAddress"));
    }

    @Test
    public void setTimeRefusesTimesBeforeSeptember2019() throws Exception {
        jobs.setup(config(V1Jobs.AXTRO_PASSWORD));
        assertEquals("reject {\"code\":\"2\",\"message\":\"param invalid\"}", jobs.call("setTime", 1567295999));
        assertEquals("resolve null", jobs.call("setTime", 1567296000));
    }

    @Test
    public void stepsAndMvpaPerDayTodayFirst() throws Exception {
        jobs.setup(config(V1Jobs.AXTRO_PASSWORD));
        // Three days are asked for, newest first. The simulator holds samples for two, so the
        // third day gives 0 steps, 0 MVPA and an empty raw list.
        String result = jobs.call("getStepsAndMvpaData", 3);
        // today: the sessions 09:20-09:40 (20 min) and 10:00-10:30 (30 min, 10 vigorous); yesterday 08:05-08:20 (15 min)
        assertEquals("resolve {\"vigorousMvpas\":[10.0,0.0,0.0],\"raw\":[" + V1Jobs.TODAY.toString().replace(" ", "").replaceAll("(\\d+)", "$1.0")
                + "," + V1Jobs.YESTERDAY.toString().replace(" ", "").replaceAll("(\\d+)", "$1.0") + ",[]],"
                + "\"steps\":[5230.0,2400.0,0.0],\"mvpas\":[50.0,15.0,0.0]}", result);
    }

    @Test
    public void framesGiveStepsAndMacOfSixteenBytes() {
        PPHAxtroFit2DataProcessor processor = new PPHAxtroFit2DataProcessor(new PPHTrackerConfiguration(
                (Map<String, String>) (Map) config(V1Jobs.AXTRO_PASSWORD)));
        byte[] mac = new byte[16];
        // The MAC is read from bytes 1 to 6, giving C4, then four zero bytes, then 02.
        mac[0] = 0x22;
        mac[1] = (byte) 0xC4;
        mac[6] = 0x02;
        assertEquals("C40000000002", processor.processMacAddress(mac));
        // A 15-byte reply gives null, so the processor needs all 16 bytes.
        assertNull(processor.processMacAddress(java.util.Arrays.copyOf(mac, 15)));
        // steps bytes 5-7; a 48 reply (today) is read the same way
        byte[] steps = {0x48, 0, 24, 12, 17, 0, 0x14, 0x6E};
        // One day with no heart-rate pages still yields its step count.
        assertEquals(5230, processor.processActivityRawData(1, 40, List.of(steps), List.of(List.of()), new java.util.Date())
                .get(0).getFirst().getSteps());
    }
}
