package com.jallelin.pph.tracker.trackertypes.careeach;

import com.dradano.start.CareeachDevice;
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

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kotlin.Pair;
import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Careeach HR ("WP-809") jobs through PPHTrackerManager against the simulated tracker, and its frame rules. */
@RunWith(RobolectricTestRunner.class)
public class PPHCareeachHRTrackerTest {
    private static final String UUID = "0000ffa0-0000-1000-8000-00805f9b34fb";
    private static final String PASSWORD = "A1B2C3D4E5F6";
    private V1Jobs jobs;
    private CareeachDevice device;

    @Before
    public void start() throws Exception {
        jobs = new V1Jobs();
        device = new CareeachDevice(V1Jobs.device("WP-809", UUID, PASSWORD, "D8:1F:12:4B:7A:02"));
    }

    @After
    public void stop() {
        jobs.close();
    }

    private Map<String, Object> config(String password) {
        return jobs.config("WP-809", UUID, password, false);
    }

    /** A command center on a link to the device; each completion adds its error to completed. */
    private PPHCareeachHRCommandCenter center(List<String> completed) {
        return new PPHCareeachHRCommandCenter(V1Jobs.connect("D8:1F:12:4B:7A:02"), new PPHTrackerConfiguration(
                (Map<String, String>) (Map) config(PASSWORD)), (e, data, mac) -> {
            completed.add(String.valueOf(e));
            return Unit.INSTANCE;
        });
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void setupRejectsARefusedPasswordWriteAndResolvesWithTheRightOne() throws Exception {
        assertEquals("reject {\"code\":\"8\",\"message\":\"write failed\"}", jobs.setup(config("0102030405")));
        assertEquals("resolve null", jobs.setup(config(PASSWORD)));
    }

    @Test
    public void getMacAddress() throws Exception {
        jobs.setup(config(PASSWORD));
        assertEquals("resolve \"D81F124B7A02\"", jobs.call("getMacAddress"));
    }

    @Test
    public void setTimeRefusesTimesBeforeSeptember2019() throws Exception {
        jobs.setup(config(PASSWORD));
        assertEquals("reject {\"code\":\"2\",\"message\":\"param invalid\"}", jobs.call("setTime", 1567295999));
        assertEquals("resolve null", jobs.call("setTime", 1567296000));
    }

    @Test
    public void stepsAndMvpaPerDayTodayFirst() throws Exception {
        jobs.setup(config(PASSWORD));
        String result = jobs.call("getStepsAndMvpaData", 3);
        // today's steps read from ffa0, the past days' on ffa5; the records' step deltas add up again
        assertEquals("resolve {\"vigorousMvpas\":[10.0,0.0,0.0],\"raw\":[" + V1Jobs.TODAY.toString().replace(" ", "").replaceAll("(\\d+)", "$1.0")
                + "," + V1Jobs.YESTERDAY.toString().replace(" ", "").replaceAll("(\\d+)", "$1.0") + ",[]],"
                + "\"steps\":[5230.0,2400.0,0.0],\"mvpas\":[50.0,15.0,0.0]}", result);
    }

    @Test
    public void framesGiveStepsAndRecords() {
        PPHCareeachHRDataProcessor processor = new PPHCareeachHRDataProcessor(new PPHTrackerConfiguration(
                (Map<String, String>) (Map) config(PASSWORD)));
        byte[] today = new byte[17];
        today[2] = 0x14;
        today[3] = 0x6E;
        byte[] past = new byte[20];
        past[5] = 0x09;
        past[6] = 0x60;
        // records [hour, minute, x, heart rate, step delta] at 3-7, 8-12, 13-17
        byte[] header = bytes(0xAA, 24, 12, 17);
        byte[] page = bytes(0xBB, 0, 0, 10, 0, 0, 120, 200, 10, 5, 0, 125, 200, 0, 0, 0, 0, 0);
        List<Pair<PPHStepsData, PPHDailyActivityData>> days = processor.processActivityRawData(2, 40, List.of(today, past),
                List.of(List.of(header, page), List.of(header)), new Date());
        assertEquals(5230, days.get(0).getFirst().getSteps());
        assertEquals(2400, days.get(1).getFirst().getSteps());
        assertEquals("[Activity(600|hr:120|steps:200), Activity(605|hr:125|steps:400), Activity(0|hr:0|steps:400)]",
                days.get(0).getSecond().getDataList().toString());
        assertEquals(0, days.get(1).getSecond().getDataList().size());
        // a past day's frame of other than 20 bytes, or a day without its 4-byte header, is refused
        assertNull(processor.processActivityRawData(2, 40, List.of(today, new byte[19]), List.of(List.of(header), List.of(header)), new Date()));
        assertNull(processor.processActivityRawData(1, 40, List.of(today), List.of(List.of(page)), new Date()));
    }

    @Test
    public void aDayWithoutHeartRatePacketsIsAnEmptyDay() {
        PPHCareeachHRDataProcessor processor = new PPHCareeachHRDataProcessor(new PPHTrackerConfiguration(
                (Map<String, String>) (Map) config(PASSWORD)));
        List<Pair<PPHStepsData, PPHDailyActivityData>> days = processor.processActivityRawData(1, 40, List.of(new byte[17]),
                List.of(List.of()), new Date());
        assertEquals(0, days.get(0).getSecond().getDataList().size());
    }

    @Test
    public void stepsWithoutHeartRateStillComplete() {
        List<String> completed = new CopyOnWriteArrayList<>();
        PPHCareeachHRCommandCenter center = center(completed);
        center.initActions(new PPHCareeachHRAction[]{new PPHCareeachHRStepsAction(2, new Date())});
        center.dispatch(new PPHCareeachHRAction(ActionType.START));
        Js.waitFor(() -> !completed.isEmpty(), 10000);
        // no heart-rate days to pair the steps with
        assertEquals("[ParseFailed]", completed.toString());
    }

    @Test
    public void aSecondHeartRateRunStartsAgainFromToday() {
        List<String> completed = new CopyOnWriteArrayList<>();
        PPHCareeachHRCommandCenter center = center(completed);
        for (int days = 1; days <= 2; days++) {
            center.initActions(new PPHCareeachHRAction[]{new PPHCareeachHRMvpasAction(days, 40, new Date())});
            center.dispatch(new PPHCareeachHRAction(ActionType.START));
            int runs = days;
            Js.waitFor(() -> completed.size() == runs, 10000);
        }
        // the days of the heart-rate requests (AB CD day)
        assertEquals("[0, 0, 1]", device.received.stream().filter(frame -> (frame[0] & 0xFF) == 0xAB)
                .map(frame -> frame[2]).collect(Collectors.toList()).toString());
    }
}
