/*
 * Drives the AxtroFit model through the JS facade against a simulated device and checks the frames
 * that device receives, then checks the command and data-processor byte layouts directly. Each
 * test gets a fresh V1Jobs and simulated device, and stop resets both after it. The facade tests
 * call setup before any other job.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit;

import com.dradano.start.AxtroFitDevice;
import com.dradano.start.Js;
import com.jallelin.pph.tracker.models.PPHDailyActivityData;
import com.jallelin.pph.tracker.models.PPHStepsData;
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration;
import com.jallelin.pph.tracker.trackertypes.V1Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** AxtroFit ("AXTRO_FIT") jobs through PPHTrackerManager against the simulated tracker, and its frame rules. */
@RunWith(RobolectricTestRunner.class)
public class PPHAxtroFitTrackerTest {
    private V1Jobs jobs;
    private AxtroFitDevice device;

    @Before
    public void start() throws Exception {
        jobs = new V1Jobs();
        device = new AxtroFitDevice(V1Jobs.device("AXTRO_FIT", V1Jobs.AXTRO_UUID, V1Jobs.AXTRO_PASSWORD, "C4:7C:8D:6A:3E:01"));
    }

    @After
    public void stop() {
        jobs.close();
    }

    /**
     * Uses the AXTRO uuid with the given password. registeredToday puts registration and last sync
     * on today at 10:00, which brings in the registration-day delta logic.
     */
    private Map<String, Object> config(String password, boolean registeredToday) {
        return jobs.config("AXTRO_FIT", V1Jobs.AXTRO_UUID, password, registeredToday);
    }

    /**
     * Narrows each int to a byte, so values from 0x80 to 0xFF, such as 0x91, can be written as
     * they read.
     */
    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void setupRefusedPasswordRejectsAndTheRightOneSendsProfileAndTime() throws Exception {
        // the device answers a wrong password with 81, which the listener cannot parse
        assertEquals("reject {\"code\":\"10\",\"message\":\"parse failed\"}", jobs.setup(config("3C0E0D0C0B0A0908070605040302", false)));
        // Clearing here leaves only the frames sent by the second, successful setup.
        device.received.clear();
        assertEquals("resolve null", jobs.setup(config(V1Jobs.AXTRO_PASSWORD, false)));
        List<String> frames = device.received.stream().map(com.dradano.start.Tempo4Device::hex).collect(java.util.stream.Collectors.toList());
        // The first frame is the configured password with the byte A5 appended.
        assertEquals(V1Jobs.AXTRO_PASSWORD + "A5", frames.get(0));
        // profile: male, 40 years, 172 cm, 68 kg; then the time
        assertEquals("020128AC4400000000000000000000" + "1B", frames.get(1));
        // The third frame is the time, whose content depends on the current clock, so only its
        // leading command byte is checked.
        assertTrue(frames.get(2).startsWith("01"));
    }

    @Test
    public void getMacAddress() throws Exception {
        jobs.setup(config(V1Jobs.AXTRO_PASSWORD, false));
        assertEquals("resolve \"C47C8D6A3E01\"", jobs.call("getMacAddress"));
    }

    @Test
    public void setTimeRefusesTimesBeforeSeptember2019() throws Exception {
        jobs.setup(config(V1Jobs.AXTRO_PASSWORD, false));
        // The earliest accepted time is 1567296000; one second earlier is rejected as an invalid
        // parameter.
        assertEquals("reject {\"code\":\"2\",\"message\":\"param invalid\"}", jobs.call("setTime", 1567295999));
        device.received.clear();
        assertEquals("resolve null", jobs.call("setTime", 1567296000));
        // 2019-09-01 00:00:00 in the phone's zone
        java.time.LocalDateTime time = java.time.LocalDateTime.ofEpochSecond(1567296000, 0,
                java.time.ZoneId.systemDefault().getRules().getOffset(java.time.Instant.ofEpochSecond(1567296000)));
        // Only the first five bytes are compared: command 01, year minus 2000, month, day and
        // hour, all in the phone's zone.
        assertEquals(Arrays.toString(bytes(1, time.getYear() - 2000, time.getMonthValue(), time.getDayOfMonth(), time.getHour())),
                Arrays.toString(Arrays.copyOf(device.received.get(0), 5)));
    }

    @Test
    public void stepsAndMvpaOnTheRegistrationDayCountOnlyFromRegistration() throws Exception {
        jobs.setup(config(V1Jobs.AXTRO_PASSWORD, true));
        String result = jobs.call("getStepsAndMvpaData", 0);
        // registered at 10:00 (minute 600): 5230 - 1300 steps at 09:45; the 09:20-09:40 session is left out
        assertTrue(result, result.startsWith("resolve {\"vigorousMvpas\":[10.0],\"raw\":[[[420.0,72.0,150.0],[560.0,125.0,400.0]"));
        // Registration at minute 600 makes the last sample before it, minute 585 with 1300 steps,
        // the baseline, and 5230 minus 1300 gives 3930. Only the 10:00-10:30 session adds its 30
        // minutes, 10 of them vigorous.
        assertTrue(result, result.endsWith("\"steps\":[3930.0],\"mvpas\":[30.0]}"));
    }

    @Test
    public void aStepsRequestCarriesItsDay() {
        // The day index 2 travels in the second byte of the 07 request.
        assertEquals("07020000000000000000000000000009", com.dradano.start.Tempo4Device.hex(new PPHAxtroFitCommands.GetTodaySteps(2).getWriteCommand()));
    }

    @Test
    public void framesGiveStepsAndHeartRatePages() {
        PPHAxtroFitDataProcessor processor = new PPHAxtroFitDataProcessor(new PPHTrackerConfiguration(
                (Map<String, String>) (Map) config(V1Jobs.AXTRO_PASSWORD, false)));
        // steps: bytes 5-7 big-endian
        assertEquals(0x012345, processor.processStepRawData(bytes(7, 0, 24, 12, 17, 1, 0x23, 0x45, 0, 0, 0, 0, 0, 0, 0, 0)).getSteps());
        // heart rate: header with 4 records, then pages of three [minute(2), rate, x, steps(2)]
        byte[] header = bytes(0x91, 0, 0, 24, 12, 17, 0, 4);
        // Each page starts with 0x91 and its page index, then three six-byte records. The first
        // record, 2 88 120 0 5 220, is minute 2*256+88 = 600, rate 120 and steps 5*256+220 = 1500.
        byte[] page0 = bytes(0x91, 0, 2, 88, 120, 0, 5, 220, 2, 93, 125, 0, 6, 164, 2, 98, 140, 0, 7, 108);
        // The header's count of 4 means only the first record of this page is read; the zero bytes
        // after it add nothing to the list.
        byte[] page1 = bytes(0x91, 1, 2, 103, 145, 0, 8, 52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        byte[] empty = bytes(0x91, 0xFF, 0, 24, 12, 17, 0, 0);
        // Two days of step frames are passed, and today's bytes 0x14 0x6E give 5230.
        List<Pair<PPHStepsData, PPHDailyActivityData>> days = processor.processActivityRawData(2, 40,
                List.of(bytes(7, 0, 0, 0, 0, 0, 0x14, 0x6E), bytes(7, 1, 0, 0, 0, 0, 0, 0)),
                List.of(List.of(header, page0, page1), List.of(empty)), new Date());
        assertEquals("[Activity(600|hr:120|steps:1500), Activity(605|hr:125|steps:1700), Activity(610|hr:140|steps:1900), "
                + "Activity(615|hr:145|steps:2100)]",
                days.get(0).getSecond().getDataList().toString());
        assertEquals(5230, days.get(0).getFirst().getSteps());
        // byte 1 FF: no records that day
        assertEquals(0, days.get(1).getSecond().getDataList().size());
    }
}
