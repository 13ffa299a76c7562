// A simulated TempoX tracker (models "1810", "1811"; a device: there is none here) for the v1 tracker
// code in trackertypes/tempox, reached through Robolectric's Bluetooth shadows: write fff6, notify
// fff7. It answers the password (3C, 14 zeros, 3C; a wrong one 81 and zeros), the profile and the
// time (BCD; sets its clock), today's steps (48), a past day's steps (07 d), a day's heart-rate pages
// (91 d) and its identifier (62, one nibble a byte), from the step's data.
package com.dradano.start;

import android.bluetooth.BluetoothGattCharacteristic;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The step: {"device": "TempoXDevice", "name", "address", "uuid" (advertised service; none: the GATT
 * service fff0), "password" (hex, as the tracker configuration's), "mac" (the identifier, hex digits),
 * "steps": [today, yesterday, …], "samples": [[[minute of day, heart rate, steps so far], …] per
 * day, today first]}.
 */
public class TempoXDevice extends SimulatedBleDevice {
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";

    protected final BluetoothGattCharacteristic notify;
    protected final byte[] password;
    protected final String mac;
    protected final List<Integer> steps = new ArrayList<>();
    protected final List<List<int[]>> samples = new ArrayList<>();
    private final DeviceClock clock = new DeviceClock(ZoneId.systemDefault());
    /** The last profile written: gender, age, height, weight. */
    public int[] profile;

    public TempoXDevice(Map<String, Object> step) {
        super((String) step.get("name"), (String) step.get("address"), (String) step.getOrDefault("uuid", ""),
                UUID.fromString(SERVICE));
        characteristic("0000fff6-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_WRITE);
        notify = characteristic("0000fff7-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        password = hex((String) step.getOrDefault("password", ""));
        mac = ((String) step.getOrDefault("mac", "")).replace(":", "");
        AxtroFitDevice.readDays(step, steps, samples);
        DeviceClock.grantBluetooth();
    }

    @Override
    protected List<Reply> respond(BluetoothGattCharacteristic characteristic, byte[] frame) {
        List<Reply> replies = new ArrayList<>();
        int command = frame[0] & 0xFF;
        if (command == 0x3C) {
            replies.add(new Reply(notify, passwordMatches(frame) ? passwordAccepted() : frame(0x81)));
        } else if (command == 0x01) {
            clock.set(LocalDateTime.of(2000 + bcd(frame[1]), bcd(frame[2]), bcd(frame[3]), bcd(frame[4]), bcd(frame[5]),
                    bcd(frame[6])));
            replies.add(new Reply(notify, frame(0x01)));
        } else if (command == 0x02) {
            profile = new int[]{frame[1], frame[2] & 0xFF, frame[3] & 0xFF, frame[4] & 0xFF};
            replies.add(new Reply(notify, frame(0x02)));
        } else if (command == 0x48) {
            replies.add(new Reply(notify, put(frame(0x48), 1, stepsOf(0), 3)));
        } else if (command == 0x07) {
            replies.add(new Reply(notify, daySteps(frame[1])));
        } else if (command == 0x91) {
            for (byte[] page : heartRatePages(frame[1])) {
                replies.add(new Reply(notify, page));
            }
        } else if (command == 0x62) {
            replies.add(new Reply(notify, identifier()));
        }
        return replies;
    }

    /** The password frame: the configured password bytes and their checksum. */
    private boolean passwordMatches(byte[] frame) {
        if (frame.length != password.length + 1) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < password.length; i++) {
            if (frame[i] != password[i]) {
                return false;
            }
            sum += frame[i] & 0xFF;
        }
        return (byte) sum == frame[password.length];
    }

    /** 3C, 14 zeros, checksum 3C. */
    protected byte[] passwordAccepted() {
        byte[] reply = frame(0x3C);
        reply[15] = 0x3C;
        return reply;
    }

    /** 07 d YY MM DD, the day's steps in bytes 5–7. */
    protected byte[] daySteps(int day) {
        byte[] reply = date(frame(0x07), 2, day);
        reply[1] = (byte) day;
        return put(reply, 5, stepsOf(day), 3);
    }

    /**
     * The header 91 d 00 YY MM DD N(2) (no samples: 91 FF), then a page of three records
     * [minute(2), heart rate, 0, steps(2)] for every three samples: [91, page, records].
     */
    protected List<byte[]> heartRatePages(int day) {
        List<int[]> records = day < samples.size() ? samples.get(day) : List.of();
        List<byte[]> frames = new ArrayList<>();
        byte[] header = date(frame(0x91), 3, day);
        header[1] = (byte) (records.isEmpty() ? 0xFF : day);
        frames.add(put(header, 6, records.size(), 2));
        for (int i = 0; i < records.size(); i += 3) {
            byte[] page = new byte[20];
            page[0] = (byte) 0x91;
            page[1] = (byte) (i / 3 + 1);
            for (int j = i; j < Math.min(i + 3, records.size()); j++) {
                int[] sample = records.get(j);
                put(page, 2 + (j - i) * 6, sample[0], 2);
                page[4 + (j - i) * 6] = (byte) sample[1];
                put(page, 6 + (j - i) * 6, sample[2], 2);
            }
            frames.add(page);
        }
        return frames;
    }

    /** 62, then the identifier one hex digit a byte (16 digits, zeros in front), 3 zeros: 20 bytes. */
    protected byte[] identifier() {
        String digits = ("0000000000000000" + mac).substring(mac.length());
        byte[] reply = new byte[20];
        reply[0] = 0x62;
        for (int i = 0; i < 16; i++) {
            reply[1 + i] = (byte) Character.digit(digits.charAt(i), 16);
        }
        return reply;
    }

    protected int stepsOf(int day) {
        return day < steps.size() ? steps.get(day) : 0;
    }

    /** The device's date `day` days ago, by its clock. */
    protected LocalDate dayDate(int day) {
        return clock.today().minusDays(day);
    }

    /** Writes the date `day` days ago as YY MM DD in BCD at offset. */
    protected byte[] date(byte[] frame, int offset, int day) {
        LocalDate date = dayDate(day);
        frame[offset] = toBcd(date.getYear() - 2000);
        frame[offset + 1] = toBcd(date.getMonthValue());
        frame[offset + 2] = toBcd(date.getDayOfMonth());
        return frame;
    }

    /** A 16-byte frame: the command and zeros. */
    protected static byte[] frame(int command) {
        byte[] frame = new byte[16];
        frame[0] = (byte) command;
        return frame;
    }

    /** Writes value big-endian in `length` bytes at offset. */
    protected static byte[] put(byte[] frame, int offset, int value, int length) {
        for (int i = 0; i < length; i++) {
            frame[offset + i] = (byte) (value >> (8 * (length - 1 - i)));
        }
        return frame;
    }

    protected static int bcd(byte value) {
        return (value >> 4 & 0x0F) * 10 + (value & 0x0F);
    }

    protected static byte toBcd(int value) {
        return (byte) (value / 10 * 16 + value % 10);
    }

    protected static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
