/*
 * Checks how PPHTempoXDataProcessor turns a TempoX's raw frames into per-day step totals paired
 * with daily activity. The test hands in the step frames and, for each day, a list of heart-rate
 * pages, then compares the whole result's string form. A day without heart-rate pages makes the
 * result null. CONFIG is shared with the tracker test.
 */
package com.jallelin.pph.tracker.trackertypes.tempox;

import com.jallelin.pph.tracker.models.PPHDailyActivityData;
import com.jallelin.pph.tracker.models.PPHStepsData;
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration;
import com.jallelin.pph.tracker.models.PPHTrackerConfigurationKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** How a TempoX's frames are read: steps bytes, heart-rate pages (under Robolectric: App sets the tracker logger). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PPHTempoXDataProcessorTest {
    /**
     * A model 1810 BLETracker config with a loopback time URL, reused by the tracker test.
     */
    public static final PPHTrackerConfiguration CONFIG = new PPHTrackerConfiguration(Map.of("type", "BLETracker", "model", "1810",
            "name", "TEMPOX", "uuid", "", "password", "3C", "serverTimeUrl", "http://127.0.0.1/",
            "registeredAt", "2025-01-01T00:00:00+08:00"));
    private final PPHTempoXDataProcessor processor = new PPHTempoXDataProcessor(CONFIG);

    /**
     * Parses spaced hex into bytes, two characters each; the (byte) cast wraps values above 0x7F
     * to negative.
     */
    public static byte[] bytes(String hex) {
        hex = hex.replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void stepsAreBytes1To3TodayAnd5To7BeforeAndEachHeartRatePageHoldsThreeRecords() {
        Date now = PPHTrackerConfigurationKt.parseTime("2026-12-17T10:00:00+08:00");
        // Today's steps sit in bytes 1 to 3 (0x0020E5 = 8421) and the day before's in bytes 5 to 7
        // (0x010000 = 65536). Heart-rate records are six bytes, e.g. 01E0 7E 000834 reads as
        // minute 480, heart rate 126 and 2100 steps.
        List<Pair<PPHStepsData, PPHDailyActivityData>> days = processor.processActivityRawData(2, 30,
                List.of(bytes("48 0020E5 000000000000000000000000"), bytes("07 01 261216 010000 0000000000000000")),
                List.of(List.of(bytes("91 00 00 261217 0004 0000000000000000"),
                                bytes("91 01 01E07E000834 01E582000A28 01EA86000C1C"),
                                bytes("91 02 01EF80000E10 000000000000 000000000000")),
                        List.of(bytes("91 FF 00 261216 0000 0000000000000000"))), now);
        assertEquals("[(PPHStepsData(8421), DailyActivity(2026-12-17|mvpaMins:15|vigorousMins:0|dataList:[Activity(480|hr:126|steps:2100),"
                + " Activity(485|hr:130|steps:2600), Activity(490|hr:134|steps:3100), Activity(495|hr:128|steps:3600)])),"
                + " (PPHStepsData(65536),"
                + " DailyActivity(2026-12-16|mvpaMins:0|vigorousMins:0|dataList:[]))]", days.toString());
        // a day missing from the heart-rate list
        assertNull(processor.processActivityRawData(2, 30, List.of(bytes("48000000"), bytes("0701261216000000")), List.of(List.of()), now));
    }
}
