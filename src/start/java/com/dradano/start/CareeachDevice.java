// A simulated Careeach HR tracker ("WP-809"; a device: there is none here), with a characteristic
// per job and no checksums: password write ffb2 (a wrong one fails the write), profile write ffb9,
// time write ffb0 (Singapore time, kept as its clock), today's steps read ffa0, a past day's steps
// on ffa5 (write the date, a notification answers), heart-rate records on ffb5 (write AB CD day:
// AA header, BB pages, CC end) and the MAC read ffb3, from the data the run gives it.
package com.dradano.start;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CareeachDevice extends SimulatedBleDevice {
    public static final UUID SERVICE = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private final BluetoothGattCharacteristic password;
    private final BluetoothGattCharacteristic profile;
    private final BluetoothGattCharacteristic time;
    private final BluetoothGattCharacteristic todaySteps;
    private final BluetoothGattCharacteristic pastSteps;
    private final BluetoothGattCharacteristic heartRate;
    private final BluetoothGattCharacteristic macAddress;
    private final String passwordHex;
    private final String mac;
    /** Steps per day, today first. */
    private final List<Integer> steps = new ArrayList<>();
    /** Samples per day, today first: [minute of day, heart rate, steps of the day so far]. */
    private final List<List<int[]>> samples = new ArrayList<>();
    private final DeviceClock clock = new DeviceClock(ZoneId.of("Asia/Singapore"));

    /** Step keys as AxtroFitDevice's (name defaults to "WP-809"). */
    public CareeachDevice(Map<String, Object> step) {
        super((String) step.getOrDefault("name", "WP-809"), (String) step.getOrDefault("address", "D8:1F:12:4B:7A:02"),
                (String) step.getOrDefault("uuid", ""), SERVICE);
        todaySteps = characteristic("0000ffa0-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ);
        pastSteps = characteristic("0000ffa5-0000-1000-8000-00805f9b34fb", WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        time = characteristic("0000ffb0-0000-1000-8000-00805f9b34fb", WRITE);
        password = characteristic("0000ffb2-0000-1000-8000-00805f9b34fb", WRITE);
        macAddress = characteristic("0000ffb3-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ);
        heartRate = characteristic("0000ffb5-0000-1000-8000-00805f9b34fb", WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        profile = characteristic("0000ffb9-0000-1000-8000-00805f9b34fb", WRITE);
        passwordHex = ((String) step.getOrDefault("password", "")).toUpperCase();
        mac = (String) step.getOrDefault("mac", step.getOrDefault("address", "D8:1F:12:4B:7A:02"));
        AxtroFitDevice.readDays(step, steps, samples);
        DeviceClock.grantBluetooth();
    }

    @Override
    protected void onConnected() {
        byte[] today = new byte[17];
        put(today, 0, steps.isEmpty() ? 0 : steps.get(0));
        todaySteps.setValue(today);
        byte[] address = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            address[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        macAddress.setValue(address);
    }

    @Override
    protected int writeStatus(BluetoothGattCharacteristic characteristic, byte[] frame) {
        return characteristic == password && !Tempo4Device.hex(frame).equals(passwordHex)
                ? BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION : BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    protected List<Reply> respond(BluetoothGattCharacteristic characteristic, byte[] frame) {
        List<Reply> replies = new ArrayList<>();
        if (characteristic == time) {
            clock.set(LocalDateTime.of(2000 + frame[0], frame[1], frame[2], frame[3], frame[4], frame[5]));
        } else if (characteristic == pastSteps) {
            LocalDate date = LocalDate.of(2000 + frame[0], frame[1], frame[2]);
            int day = (int) ChronoUnit.DAYS.between(date, clock.today());
            byte[] reply = new byte[20];
            System.arraycopy(frame, 0, reply, 0, 3);
            put(reply, 3, day >= 0 && day < steps.size() ? steps.get(day) : 0);
            replies.add(new Reply(pastSteps, reply));
        } else if (characteristic == heartRate && frame.length == 3 && (frame[0] & 0xFF) == 0xAB) {
            int day = frame[2] & 0xFF;
            LocalDate date = clock.today().minusDays(day);
            byte[] header = {(byte) 0xAA, (byte) (date.getYear() - 2000), (byte) date.getMonthValue(), (byte) date.getDayOfMonth()};
            replies.add(new Reply(heartRate, header));
            List<int[]> records = day < samples.size() ? samples.get(day) : List.of();
            int before = 0;
            for (int page = 0; page * 3 < records.size(); page++) {
                byte[] bb = new byte[18];
                bb[0] = (byte) 0xBB;
                bb[1] = (byte) page;
                for (int i = 0; i < 3 && page * 3 + i < records.size(); i++) {
                    int[] record = records.get(page * 3 + i);
                    int at = 3 + 5 * i;
                    bb[at] = (byte) (record[0] / 60);
                    bb[at + 1] = (byte) (record[0] % 60);
                    bb[at + 3] = (byte) record[1];
                    bb[at + 4] = (byte) (record[2] - before);
                    before = record[2];
                }
                replies.add(new Reply(heartRate, bb));
            }
            replies.add(new Reply(heartRate, new byte[]{(byte) 0xCC, header[1], header[2], header[3]}));
        }
        return replies;
    }

    private static void put(byte[] frame, int at, int value) {
        for (int i = 0; i < 4; i++) {
            frame[at + i] = (byte) (value >> (24 - 8 * i));
        }
    }
}
