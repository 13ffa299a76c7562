package com.jallelin.pph.tracker.trackertypes.glidehr;

import com.jallelin.pph.tracker.models.PPHTrackerConfigurationKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

import static com.jallelin.pph.tracker.trackertypes.tempox.PPHTempoXDataProcessorTest.CONFIG;
import static com.jallelin.pph.tracker.trackertypes.tempox.PPHTempoXDataProcessorTest.bytes;
import static org.junit.Assert.assertEquals;

/** How a GlideHR's frames are read: steps bytes, step history, heart-rate pages (under Robolectric: App sets the tracker logger). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PPHGlideHRDataProcessorTest {
    private final PPHGlideHRDataProcessor processor = new PPHGlideHRDataProcessor(CONFIG);

    @Test
    public void stepsAreBytes5To7AndEachRecordTakesTheStepsSoFarFromTheFifteenMinuteHistory() {
        Date now = PPHTrackerConfigurationKt.parseTime("2026-12-17T10:00:00+08:00");
        // history: 1200 steps in slot 28 (07:00), 2500 in slot 32 (08:00), little-endian in bytes 9-10
        assertEquals("[(PPHStepsData(65536), DailyActivity(2026-12-17|mvpaMins:0|vigorousMins:0|dataList:[Activity(420|hr:85|steps:1200),"
                + " Activity(450|hr:90|steps:1200), Activity(481|hr:96|steps:3700), Activity(600|hr:0|steps:65536)]))]",
                processor.processActivityRawData(1, 30, List.of(bytes("07 00 261217 010000 0000000000000000")),
                        List.of(List.of(bytes("91 00 00 261217 0003 0000000000000000"),
                                bytes("91 01 01A455000000 01C25A000000 01E160000000"))),
                        List.of(List.of(bytes("43 00 261217 1C 00 0000 B004 0000000000"), bytes("43 00 261217 20 00 0000 C409 0000000000"))),
                        now).toString());
    }
}
