// A simulated GlideHR tracker (model "BX02"; a device: there is none here) for the v1 tracker code in
// trackertypes/glidehr: as TempoXDevice (password, profile, time, 07 d steps for every day, 91 d
// heart-rate pages), but its password reply is 3C and 15 zeros, it gives its MAC to 22 and a day's
// step history to 43 d, from the step's data.
package com.dradano.start;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The step: as TempoXDevice's ("mac": the MAC, 12 hex digits), and "history": [[[15-minute slot of
 * the day, steps in it], …] per day, today first].
 */
public class GlideHRDevice extends TempoXDevice {
    private final List<List<int[]>> history = new ArrayList<>();

    public GlideHRDevice(Map<String, Object> step) {
        super(step);
        for (Object day : (List<?>) step.getOrDefault("history", List.of())) {
            history.add(slots(day));
        }
    }

    @Override
    protected List<Reply> respond(BluetoothGattCharacteristic characteristic, byte[] frame) {
        List<Reply> replies = new ArrayList<>();
        int command = frame[0] & 0xFF;
        if (command == 0x22) {
            // 22, a byte the tracker code skips, the MAC in bytes 2–7
            byte[] reply = frame(0x22);
            System.arraycopy(hex(mac), 0, reply, 2, 6);
            replies.add(new Reply(notify, reply));
        } else if (command == 0x43) {
            for (byte[] slot : stepHistory(frame[1])) {
                replies.add(new Reply(notify, slot));
            }
        } else if (command != 0x48 && command != 0x62) {
            return super.respond(characteristic, frame);
        }
        return replies;
    }

    /** 3C and 15 zeros. */
    @Override
    protected byte[] passwordAccepted() {
        return frame(0x3C);
    }

    /**
     * One frame a slot with steps: 43 d YY MM DD slot 00 (steps) 00 00 steps(2, little-endian); a day
     * without any: one frame with byte 6 FF.
     */
    private List<byte[]> stepHistory(int day) {
        List<int[]> slots = day < history.size() ? history.get(day) : List.of();
        List<byte[]> frames = new ArrayList<>();
        for (int[] slot : slots) {
            byte[] reply = date(frame(0x43), 2, day);
            reply[1] = (byte) day;
            reply[5] = (byte) slot[0];
            reply[9] = (byte) slot[1];
            reply[10] = (byte) (slot[1] >> 8);
            frames.add(reply);
        }
        if (frames.isEmpty()) {
            byte[] reply = date(frame(0x43), 2, day);
            reply[1] = (byte) day;
            reply[6] = (byte) 0xFF;
            frames.add(reply);
        }
        return frames;
    }

    /** [[slot, steps], …] from the step's numbers. */
    private static List<int[]> slots(Object day) {
        List<int[]> slots = new ArrayList<>();
        for (Object slot : (List<?>) day) {
            List<?> values = (List<?>) slot;
            slots.add(new int[]{((Number) values.get(0)).intValue(), ((Number) values.get(1)).intValue()});
        }
        return slots;
    }
}
