/*
 * Feeds hand-built response frames straight into the 2023 command classes, with no device or app
 * running, and checks the parsed data or the PPHTrackerError returned. The frame and sg helpers
 * come from PPHAxtroFit3CommandsTest. Each command is built from its params, which hold a day
 * index and a server time, and that server time decides which date a response must carry.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands;

import com.jallelin.pph.tracker.models.DayTotalActivityData;
import com.jallelin.pph.tracker.models.GetDataResponse;
import com.jallelin.pph.tracker.models.PPHTrackerError;
import com.jallelin.pph.tracker.models.SleepRecord;

import org.junit.Test;

import java.util.List;

import static com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3CommandsTest.frame;
import static com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3CommandsTest.sg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The 2023 frames: the binary date check, sleep header and pages, the timezone range and reading. */
public class PPHTracker2023CommandsTest {
    @Test
    public void dayTotalDateMustBeServerDateMinusTheDayIndex() {
        PPHTracker2023GetDayTotalActivityCommand command = new PPHTracker2023GetDayTotalActivityCommand(
                new PPHTracker2023GetDayTotalActivityCommandParams(1, sg(2026, 12, 17, 10, 0)));
        // The date bytes are the plain numbers 26, 12, 16. The value bytes read big-endian: 0x00
        // 0x1F 0x40 gives 8000, 0x01 0x04 gives 260, and 0x00 0x17 0x0C gives 5900.
        GetDataResponse<DayTotalActivityData> day = command.handleResponse(
                List.of(frame(0x07, 1, 26, 12, 16, 0x00, 0x1F, 0x40, 0x01, 0x04, 0x00, 0x17, 0x0C, 3, 4)));
        assertEquals(new DayTotalActivityData(1, "2026-12-16", 8000, 0, 260, 0, 0, 5900, null), day.getData());
        assertNull(day.getError());
        // The server date is the 17th with index 1, so a response dated the 15th is a
        // MismatchDate. A frame that holds only the date is enough to get this error.
        assertEquals(PPHTrackerError.MismatchDate, command.handleResponse(List.of(frame(0x07, 1, 26, 12, 15))).getError());
        // February 30 cannot be parsed, so the error is InvalidDate rather than MismatchDate.
        assertEquals(PPHTrackerError.InvalidDate, command.handleResponse(List.of(frame(0x07, 1, 26, 2, 30))).getError());
    }

    @Test
    public void sleepRecordsRunFromNoonOfTheCheckedSleepDateUpToTheRecordCount() {
        PPHTracker2023GetSleepIntraDayDataCommand command = new PPHTracker2023GetSleepIntraDayDataCommand(
                new PPHTracker2023GetSleepIntraDayDataCommandParams(1, sg(2026, 12, 17, 9, 0)));
        // The header ends in the record count 0, 7, and its date, the 15th, is the one that passes
        // with index 1 and a server date of the 17th.
        short[] header = frame(0x44, 1, 2, 26, 12, 15, 0, 7);
        short[] page0 = frame(0x44, 0, 0xF1, 1, 0xF1, 3, 0xF1, 3, 0xF1, 2, 0xF1, 0, 0xF1, 1);
        short[] page1 = frame(0x44, 1, 0xF2, 0, 0xF2, 2);
        // Without page 0 the set is not complete yet.
        assertEquals(false, command.responsesCompletelyReceived(List.of(), List.of(header, page1)));
        // The pages are given out of order and the records still come back in page order. The
        // pages hold 6 + 2 = 8 entries, but only the 7 that the header counts are kept, spaced 5
        // minutes apart from 12:00.
        List<SleepRecord> records = command.handleResponse(List.of(header, page1, page0)).getData();
        assertEquals("[SR(2026-12-15T12:00:00|LIGHT), SR(2026-12-15T12:05:00|DEEP), SR(2026-12-15T12:10:00|DEEP),"
                + " SR(2026-12-15T12:15:00|REM), SR(2026-12-15T12:20:00|SAWAKE), SR(2026-12-15T12:25:00|LIGHT),"
                + " SR(2026-12-15T12:30:00|CAWAKE)]", records.toString());
        // A header with a count of 0 gives an empty list, not an error.
        assertEquals(List.of(), command.handleResponse(List.of(frame(0x44, 1, 0, 26, 12, 15, 0, 0))).getData());
        assertEquals(PPHTrackerError.MismatchDate,
                command.handleResponse(List.of(frame(0x44, 1, 0, 26, 12, 16, 0, 0))).getError());
    }

    @Test
    public void timezoneOutOfRangeSendsNothingAndReadsAsSignHoursMinutes() {
        // An offset of 14.5 builds no frames at all, so nothing is sent.
        assertEquals(0, new PPHTracker2023SetTimezoneCommand(new PPHTracker2023SetTimezoneCommandParams(14.5)).buildRequest().size());
        // Sign byte 2, 9 hours and 30 minutes read as -9.5.
        assertEquals(-9.5, new PPHTracker2023GetTimezoneCommand().handleResponse(List.of(frame(0x51, 2, 9, 30))).getData(), 0);
    }
}
