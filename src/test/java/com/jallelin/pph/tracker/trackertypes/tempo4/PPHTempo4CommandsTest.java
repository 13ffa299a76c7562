/*
 * Feeds hand-built Tempo4 response packets straight into three command classes and checks how each
 * one parses them and decides that everything has arrived. A packet is a short array with one
 * unsigned byte value per element. bytes() and join() build packets, so a last packet can carry a
 * data set followed by the two-byte end marker. responsesCompletelyReceived is always called with
 * an empty first list here, while handleResponse turns the whole packet list into model objects or
 * an error. sleepRows cuts a sleep payload into numbered 57-byte rows.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4;

import com.jallelin.pph.tracker.models.DayTotalActivityData;
import com.jallelin.pph.tracker.models.PPHStepsAndHeartRateData;
import com.jallelin.pph.tracker.models.PPHTrackerError;
import com.jallelin.pph.tracker.models.SleepRecord;
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetDayTotalActivityCommand;
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetMvpaDataCommand;
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetMvpaDataCommandParams;
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetSleepIntraDayCommand;
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetSleepIntraDayCommandParams;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Tempo4 multi-packet frames: 25-byte day totals, 13-byte activity sets, 57-byte sleep rows, the end packet. */
public class PPHTempo4CommandsTest {
    /**
     * Stores each int as a short, which keeps values 0..255 unsigned, unlike a Java byte.
     */
    static short[] bytes(int... values) {
        short[] bytes = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (short) values[i];
        }
        return bytes;
    }

    /**
     * Concatenates packets in order, e.g. a 25-byte day set and the 2-byte end marker into one
     * 27-element packet.
     */
    static short[] join(short[]... parts) {
        List<Short> all = new ArrayList<>();
        for (short[] part : parts) {
            for (short b : part) {
                all.add(b);
            }
        }
        short[] joined = new short[all.size()];
        for (int i = 0; i < joined.length; i++) {
            joined[i] = all.get(i);
        }
        return joined;
    }

    @Test
    public void dayTotalsAre25ByteSetsWithWalkAndRunStepsAsTheTotal() {
        PPHTempo4GetDayTotalActivityCommand command = new PPHTempo4GetDayTotalActivityCommand();
        // battery 80, 2026-12-17 (BCD), calories 0x0104, walk 0x1F40, rhr 60, run 0x01F4, distance 0x0D48
        short[] day = bytes(0x07, 80, 0x26, 0x12, 0x17, 0x04, 0x01, 0, 0, 0x40, 0x1F, 0, 0, 60, 0, 0, 0,
                0xF4, 0x01, 0, 0, 0x48, 0x0D, 3, 12);
        short[] end = bytes(0x07, 0xFF);
        // A single day set without the end marker is not complete yet.
        assertFalse(command.responsesCompletelyReceived(List.of(), List.of(day)));
        // Complete once the last packet ends with the command byte 0x07 followed by 0xFF.
        assertTrue(command.responsesCompletelyReceived(List.of(), List.of(day, join(day, end))));
        // Both packets carry a day set, so two entries come back; the trailing end marker adds
        // none.
        List<DayTotalActivityData> days = command.handleResponse(List.of(day, join(day, end))).getData();
        assertEquals(2, days.size());
        // Walk 0x1F40 = 8000 plus run 0x01F4 = 500 gives the 8500 steps; calories 0x0104 = 260 and
        // distance 0x0D48 = 3400 are read low byte first.
        assertEquals(new DayTotalActivityData(0, "2026-12-17", 8500, 0, 260, 0, 0, 3400, null), days.get(0));
        // A packet starting with a different command byte (0x5A) ends in the Unknown error.
        assertEquals(PPHTrackerError.Unknown, command.handleResponse(List.of(bytes(0x5A, 0xFF))).getError());
    }

    @Test
    public void activitySetsAre13BytesWithBcdMinuteLevelAndBigEndianSteps() {
        PPHTempo4GetMvpaDataCommand command = new PPHTempo4GetMvpaDataCommand(new PPHTempo4GetMvpaDataCommandParams(2, null));
        // Only the first 15 bytes are compared: the command byte 0x5A, the 2 from the params, then
        // zeros.
        assertEquals("5A0200000000000000000000000000", hex(command.buildRequest().get(0)).substring(0, 30));
        // Date and time bytes are BCD, the level byte 150 comes back as the heart rate, and the
        // last two bytes are the steps high byte first: 0x012C = 300.
        short[] set = bytes(0x5A, 0, 0, 0x26, 0x12, 0x17, 0x07, 0x45, 150, 0, 0, 0x01, 0x2C);
        // The month byte 0x1A is no valid BCD month, so this set is dropped from the result.
        short[] invalidDate = bytes(0x5A, 1, 0, 0x26, 0x1A, 0x17, 0x07, 0x45, 150, 0, 0, 0, 1);
        List<PPHStepsAndHeartRateData> data = command.handleResponse(List.of(join(set, invalidDate, bytes(0x5A, 0xFF)))).getData();
        assertEquals("[StepsAndHeartRate(2026-12-17T07:45:00|hr:150|steps:300)]", data.toString());
        // The end marker alone yields an empty list, not an error.
        assertEquals(List.of(), command.handleResponse(List.of(bytes(0x5A, 0xFF))).getData());
    }

    @Test
    public void endOfCommandIsTheCommandAndFfAtTheEndOfTheLastPacketOr50Packets() {
        PPHTempo4GetMvpaDataCommand command = new PPHTempo4GetMvpaDataCommand(new PPHTempo4GetMvpaDataCommandParams(0, null));
        short[] set = bytes(0x5A, 0, 0, 0x26, 0x12, 0x17, 0x07, 0x45, 150, 0, 0, 0x01, 0x2C);
        // A packet without the end marker does not finish the command.
        assertFalse(command.responsesCompletelyReceived(List.of(), List.of(set)));
        assertTrue(command.responsesCompletelyReceived(List.of(), List.of(set, join(set, bytes(0x5A, 0xFF)))));
        // 0xFF after a different command byte (0x44) is not this command's end.
        assertFalse(command.responsesCompletelyReceived(List.of(), List.of(set, bytes(0x44, 0xFF))));
        // Fifty packets end the command even without an end marker.
        assertTrue(command.responsesCompletelyReceived(List.of(), Collections.nCopies(50, set)));
    }

    /** Rows of a period: [44, sequence, 0, row count, row number, 52 payload bytes]. */
    static List<short[]> sleepRows(int[] payload, int firstSequence) {
        // Rounds up: 54 payload bytes need two rows of 52.
        int rows = (payload.length + 51) / 52;
        List<short[]> frames = new ArrayList<>();
        for (int k = 0; k < rows; k++) {
            // Rows are sent highest row number first while sequence numbers rise from
            // firstSequence, so arrival order differs from payload order.
            int row = rows - 1 - k;
            short[] frame = new short[57];
            frame[0] = 0x44;
            frame[1] = (short) (firstSequence + k);
            frame[3] = (short) rows;
            frame[4] = (short) row;
            // The last row is zero-padded past the end of the payload.
            for (int i = 0; i < 52 && row * 52 + i < payload.length; i++) {
                frame[5 + i] = (short) payload[row * 52 + i];
            }
            frames.add(frame);
        }
        return frames;
    }

    @Test
    public void sleepRowsJoinByRowNumberIntoOneNibblePerMinuteFromSleepToWake() {
        PPHTempo4GetSleepIntraDayCommand command = new PPHTempo4GetSleepIntraDayCommand(new PPHTempo4GetSleepIntraDayCommandParams(0, null));
        // 2026-12-16 23:50, in bed 23:50-00:59, 3 transitions, asleep 23:50 to 00:59: 70 minutes, 2 light then 1 deep
        int[] payload = new int[19 + 35];
        int[] head = {54, 0, 0x26, 0x12, 0x16, 0x23, 0x50, 0, 0x23, 0x50, 0x00, 0x59, 3, 0, 0, 0x23, 0x50, 0x00, 0x59};
        System.arraycopy(head, 0, payload, 0, head.length);
        for (int i = 19; i < payload.length; i++) {
            // 20 bytes of 0x22 give 40 minutes, and the other 15 bytes of 0x11 give 30.
            payload[i] = i < 19 + 20 ? 0x22 : 0x11;
        }
        List<short[]> rows = sleepRows(payload, 7);
        assertEquals(2, rows.size());
        List<short[]> responses = new ArrayList<>(rows);
        responses.add(bytes(0x44, 0xFF));
        List<SleepRecord> records = command.handleResponse(responses).getData();
        // Records are five minutes apart: index 8 is 23:50 + 40 min = 00:30, where the second
        // stage starts, and index 14 is 01:00, so 15 records cover 23:50 to 01:00 inclusive.
        assertEquals(15, records.size());
        assertEquals("SR(2026-12-16T23:50:00|LIGHT)", records.get(0).toString());
        assertEquals("SR(2026-12-17T00:30:00|DEEP)", records.get(8).toString());
        assertEquals("SR(2026-12-17T01:00:00|DEEP)", records.get(14).toString());

        // an even transition count is no valid period
        payload[12] = 2;
        // These rows go in without the end packet, and the result is still an empty list.
        assertEquals(List.of(), command.handleResponse(sleepRows(payload, 7)).getData());
    }

    /**
     * Upper-case hex, two digits per element.
     */
    static String hex(short[] bytes) {
        StringBuilder text = new StringBuilder();
        for (short b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
