// A simulated AxtroFit ("AXTRO_FIT") or AxtroFit2 ("AXTRO_FIT_2") tracker (a device: there is none
// here). Both speak the same frames on fff6 (write) / fff7 (notify): 16-byte requests, the last byte
// the sum of the others; it answers the password (or refuses a wrong one with 81), profile and time
// (acks, keeping the time as its clock), 07 steps of a day, 91 heart-rate pages of a day and 22 MAC,
// from the data the run gives it.
package com.dradano.start;

import android.bluetooth.BluetoothGattCharacteristic;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.dradano.start.Tempo4Device.frame;
import static com.dradano.start.Tempo4Device.hex;

public class AxtroFitDevice extends SimulatedBleDevice {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private final BluetoothGattCharacteristic write;
    private final BluetoothGattCharacteristic notify;
    private final String password;
    private final String mac;
    /** Steps per day, today first. */
    private final List<Integer> steps = new ArrayList<>();
    /** Samples per day, today first: [minute of day, heart rate, steps of the day so far]. */
    private final List<List<int[]>> samples = new ArrayList<>();
    private final DeviceClock clock = new DeviceClock(ZoneId.systemDefault());

    /**
     * Step keys: name, address, uuid (advertised; blank: the service), password (hex, as the
     * tracker configuration's), mac ("AA:BB:CC:DD:EE:FF"), steps (per day, today first), samples
     * (per day, today first, lists of [minute of day, heart rate, steps of the day so far]).
     */
    public AxtroFitDevice(Map<String, Object> step) {
        super((String) step.getOrDefault("name", "AXTRO_FIT"), (String) step.getOrDefault("address", "C4:7C:8D:6A:3E:01"),
                (String) step.getOrDefault("uuid", ""), SERVICE);
        write = characteristic("0000fff6-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        notify = characteristic("0000fff7-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        password = ((String) step.getOrDefault("password", "")).toUpperCase();
        mac = (String) step.getOrDefault("mac", step.getOrDefault("address", "C4:7C:8D:6A:3E:01"));
        readDays(step, steps, samples);
        DeviceClock.grantBluetooth();
    }

    /** Reads the steps and samples per day of a device step. */
    static void readDays(Map<String, Object> step, List<Integer> steps, List<List<int[]>> samples) {
        for (Object day : (List<?>) step.getOrDefault("steps", List.of())) {
            steps.add(((Number) day).intValue());
        }
        for (Object day : (List<?>) step.getOrDefault("samples", List.of())) {
            List<int[]> list = new ArrayList<>();
            for (Object sample : (List<?>) day) {
                List<?> values = (List<?>) sample;
                list.add(new int[]{((Number) values.get(0)).intValue(), ((Number) values.get(1)).intValue(),
                        ((Number) values.get(2)).intValue()});
            }
            samples.add(list);
        }
    }

    @Override
    protected List<Reply> respond(BluetoothGattCharacteristic characteristic, byte[] frame) {
        List<Reply> replies = new ArrayList<>();
        int command = frame[0] & 0xFF;
        if (hex(frame).equals(password + hex(new byte[]{sum(frame, frame.length - 1)}))) {
            replies.add(new Reply(notify, frame(0x3C)));
        } else if (command == 0x3C) {
            replies.add(new Reply(notify, frame(0x81)));   // a wrong password: refused
        } else if (command == 0x01) {
            clock.set(LocalDateTime.of(2000 + frame[1], frame[2], frame[3], frame[4], frame[5], frame[6]));
            replies.add(new Reply(notify, frame(0x01)));
        } else if (command == 0x02) {
            replies.add(new Reply(notify, frame(0x02)));
        } else if (command == 0x07) {
            int day = frame[1] & 0xFF;
            LocalDate date = clock.today().minusDays(day);
            int count = day < steps.size() ? steps.get(day) : 0;
            replies.add(new Reply(notify, frame(0x07, day, date.getYear() - 2000, date.getMonthValue(), date.getDayOfMonth(),
                    count >> 16, count >> 8, count)));
        } else if (command == 0x91) {
            int day = frame[1] & 0xFF;
            LocalDate date = clock.today().minusDays(day);
            List<int[]> records = day < samples.size() ? samples.get(day) : List.of();
            replies.add(new Reply(notify, frame(0x91, records.isEmpty() ? 0xFF : day, 0, date.getYear() - 2000,
                    date.getMonthValue(), date.getDayOfMonth(), records.size() >> 8, records.size())));
            for (int page = 0; page * 3 < records.size(); page++) {
                byte[] frame20 = new byte[20];
                frame20[0] = (byte) 0x91;
                frame20[1] = (byte) page;
                for (int i = 0; i < 3 && page * 3 + i < records.size(); i++) {
                    int[] record = records.get(page * 3 + i);
                    int at = 2 + 6 * i;
                    frame20[at] = (byte) (record[0] >> 8);
                    frame20[at + 1] = (byte) record[0];
                    frame20[at + 2] = (byte) record[1];
                    frame20[at + 4] = (byte) (record[2] >> 8);
                    frame20[at + 5] = (byte) record[2];
                }
                replies.add(new Reply(notify, frame20));
            }
        } else if (command == 0x22) {
            String[] parts = mac.split(":");
            int[] values = new int[7];
            values[0] = 0x22;
            for (int i = 0; i < 6; i++) {
                values[i + 1] = Integer.parseInt(parts[i], 16);
            }
            replies.add(new Reply(notify, frame(values)));
        }
        return replies;
    }

    private static byte sum(byte[] frame, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum;
    }
}
