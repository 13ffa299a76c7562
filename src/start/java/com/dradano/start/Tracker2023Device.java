// Simulated AxtroFit3 (model "AXTRO3"), AxtroFit4 ("AXTRO4") and Tempo5C ("2228") tracker (a
// device): answers, through Robolectric's Bluetooth shadows, the frames that trackertypes/axtrofit3,
// trackertypes/tracker2023 and trackercommon/commands send, from the data the run gives it (days
// of steps, heart-rate minutes, sleep periods, battery, firmware, MAC or UID). The Bluetooth side
// (advertising, GATT service fff0 with fff6/fff7) is the one of Tempo4Device.
package com.dradano.start;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.dradano.start.Tempo4Device.DAY;
import static com.dradano.start.Tempo4Device.frame;
import static com.dradano.start.Tempo4Device.hex;
import static com.dradano.start.Tempo4Device.pause;
import static com.dradano.start.Tempo4Device.toBcd;
import static com.dradano.start.Tempo4Device.bcd;
import static com.dradano.start.Tempo4Device.checksumHex;
import static com.dradano.start.Tempo4Device.wallClock;
import static org.robolectric.Shadows.shadowOf;

public class Tracker2023Device {
    /** Sleep slots of a sleep day: 5 minutes each, noon to noon. */
    static final int SLOTS = DAY / 5;

    static Tracker2023Device current;

    final String model;
    final String name;
    final String address;
    final String password;
    final String mac;
    final String uid;
    final int[] firmware = new int[3];
    int battery;
    boolean charging;
    boolean autoSleep;
    boolean sleepProcessing;
    boolean lastSynced;
    long clockOffsetMs;
    /** The timezone byte triple as the tracker keeps it: sign (1 +, 2 -), hours, minutes. */
    int[] timezone;
    int[] profile;
    /** Day totals: {daysAgo, steps, calories, distance}, and the date a day reports instead (or null). */
    final List<int[]> days = new ArrayList<>();
    final List<String> dayDates = new ArrayList<>();
    /** Heart-rate minutes: {SG wall-clock minute since the epoch, heart rate, steps}. */
    final List<long[]> heartRate = new ArrayList<>();
    /** Sleep stage per SG wall-clock 5-minute slot (key: minute since the epoch / 5). */
    final Map<Long, Integer> sleep = new java.util.HashMap<>();
    /** Every request the device received, as hex (for the run's output and the tests). */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService advertiser = Executors.newSingleThreadScheduledExecutor();
    private final Set<Object> answeredScans = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    /**
     * From the run's data: model, name, address, password (hex), mac, uid (12 characters),
     * firmware "a.b.c", battery (percent), charging, autoSleep, sleepProcessing (46 answers "in
     * progress"), clockOffsetMinutes (the tracker's clock against the real one), days [{daysAgo,
     * steps, calories, distance, date (reported instead of the real one)}], heartRate [{daysAgo,
     * at "HH:mm", minutes, hr (a number or a list taken in turn), steps}] (per minute), sleep
     * [{daysAgo, at "HH:mm", stages "stage:minutes,..."}] with stages 0 awake, 1 light, 2 REM,
     * 3 deep, in 5-minute records.
     */
    public Tracker2023Device(Map<String, Object> spec) {
        model = (String) spec.getOrDefault("model", "AXTRO3");
        name = (String) spec.getOrDefault("name", model + "-0001");
        address = (String) spec.getOrDefault("address", "C0:FF:EE:20:23:01");
        password = (String) spec.getOrDefault("password", "3C0000000000000000000000000000");
        mac = ((String) spec.getOrDefault("mac", address)).replace(":", "");
        uid = (String) spec.getOrDefault("uid", "T5C200001234");
        String[] version = ((String) spec.getOrDefault("firmware", "1.0.0")).split("\\.");
        for (int i = 0; i < 3; i++) {
            firmware[i] = Integer.parseInt(version[i]);
        }
        battery = number(spec, "battery", 80);
        charging = Boolean.TRUE.equals(spec.get("charging"));
        autoSleep = Boolean.TRUE.equals(spec.get("autoSleep"));
        sleepProcessing = Boolean.TRUE.equals(spec.get("sleepProcessing"));
        clockOffsetMs = number(spec, "clockOffsetMinutes", 0) * 60000L;
        timezone = model.equals("AXTRO3") ? new int[] {1, 0, 0} : new int[] {1, 8, 0};
        long today = Tempo4Device.today();
        for (Object item : (List<?>) spec.getOrDefault("days", List.of())) {
            Map<String, Object> day = Js.map(item);
            days.add(new int[] {number(day, "daysAgo", 0), number(day, "steps", 0),
                    number(day, "calories", 0), number(day, "distance", 0)});
            dayDates.add((String) day.get("date"));
        }
        for (Object item : (List<?>) spec.getOrDefault("heartRate", List.of())) {
            Map<String, Object> run = Js.map(item);
            long start = today - number(run, "daysAgo", 0) * (long) DAY + minuteOfDay((String) run.get("at"));
            Object hr = run.getOrDefault("hr", 0.0);
            List<?> rates = hr instanceof List ? (List<?>) hr : List.of(hr);
            for (int i = 0; i < number(run, "minutes", 1); i++) {
                heartRate.add(new long[] {start + i, ((Number) rates.get(i % rates.size())).intValue(),
                        number(run, "steps", 0)});
            }
        }
        for (Object item : (List<?>) spec.getOrDefault("sleep", List.of())) {
            Map<String, Object> period = Js.map(item);
            long slot = (today - number(period, "daysAgo", 0) * (long) DAY + minuteOfDay((String) period.get("at"))) / 5;
            for (String part : ((String) period.get("stages")).split(",")) {
                String[] stageAndMinutes = part.trim().split(":");
                for (int i = 0; i < Integer.parseInt(stageAndMinutes[1]) / 5; i++) {
                    sleep.put(slot++, Integer.parseInt(stageAndMinutes[0]));
                }
            }
        }
    }

    /** {"tracker2023": {...}}: starts a simulated AXTRO3, AXTRO4 or 2228 tracker, replacing the last one. */
    static String step(Map<String, Object> spec) {
        if (current != null) {
            current.stop();
        }
        current = new Tracker2023Device(spec).start();
        return current.model + " " + current.name + " " + current.address;
    }

    /** Powers Bluetooth on, lets the app use it and starts advertising. */
    public Tracker2023Device start() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = Tempo4Device.adapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        Tempo4Device.advertise(device, name, Tempo4Device.SERVICE);
        advertiser.scheduleWithFixedDelay(() -> advertiseToUnfilteredScans(device), 100, 100, TimeUnit.MILLISECONDS);
        return this;
    }

    /**
     * A scan with an empty filter list sees every advertiser on a phone; Robolectric's scanner
     * hands such a scan nothing, so the advertisement reaches it here, once per scan.
     */
    private void advertiseToUnfilteredScans(BluetoothDevice device) {
        List<ShadowBluetoothLeScanner.ScanParams> scans;
        try {
            scans = new ArrayList<>(shadowOf(Tempo4Device.adapter().getBluetoothLeScanner()).getActiveScans());
        } catch (RuntimeException e) {
            return;
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && scan.scanFilters().isEmpty() && answeredScans.add(scan)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, null, -50, System.nanoTime()));
            }
        }
    }

    /** A new GATT client: offer the service, then report the connection from the radio thread. */
    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(Tempo4Device.SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Tempo4Device.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                boolean set = super.setValue(value);
                byte[] request = value.clone();
                radio.execute(() -> answer(request));
                return set;
            }
        };
        notify = new BluetoothGattCharacteristic(Tempo4Device.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(Tempo4Device.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notify);
        radio.execute(() -> {
            pause(20);
            shadowOf(newGatt).notifyConnection(address);
        });
    }

    /** One written frame: the replies go out as notifications, a little later, as a radio does. */
    private void answer(byte[] request) {
        received.add(hex(request));
        pause(20);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        for (byte[] reply : reply(request)) {
            notify.setValue(reply);
            callback.onCharacteristicChanged(gatt, notify);
            pause(5);
        }
    }

    /** The replies to one request frame. */
    List<byte[]> reply(byte[] request) {
        int[] r = new int[request.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = request[i] & 0xFF;
        }
        boolean axtro3 = model.equals("AXTRO3");
        List<byte[]> replies = new ArrayList<>();
        switch (r[0]) {
            case 0x3C: // password: the whole frame (password bytes + checksum) must match
                replies.add(frame(hex(request).equalsIgnoreCase(password + checksumHex(password)) ? 0x3C : 0x81));
                break;
            case 0x02: // user profile: gender, age, height, weight, stride
                profile = new int[] {r[1], r[2], r[3], r[4], r[5]};
                replies.add(frame(0x02));
                break;
            case 0x68: // heart-rate percentages
            case 0x85: // last-synced flag
                lastSynced |= r[0] == 0x85;
                replies.add(frame(r[0]));
                break;
            case 0x81: // tracker parameters (AXTRO3): 01 auto sleep tracking on, 02 off
                replies.add(frame(0x81, autoSleep ? 1 : 2));
                break;
            case 0x80: // set tracker parameters (AXTRO3): byte 1 01 on, 02 off
                autoSleep = r[1] == 1;
                replies.add(frame(0x80));
                break;
            case 0x01: { // set time: SG wall clock in bytes 1-6, binary (AXTRO3) or BCD
                Calendar set = Calendar.getInstance(Tempo4Device.SG);
                set.clear();
                if (axtro3) {
                    set.set(2000 + r[1], r[2] - 1, r[3], r[4], r[5], r[6]);
                } else {
                    set.set(2000 + bcd(r[1]), bcd(r[2]) - 1, bcd(r[3]), bcd(r[4]), bcd(r[5]), bcd(r[6]));
                }
                clockOffsetMs = set.getTimeInMillis() - System.currentTimeMillis();
                replies.add(frame(0x01));
                break;
            }
            case 0x41: { // time: SG wall clock in bytes 1-6, binary (AXTRO3) or BCD
                Calendar now = now();
                int[] fields = {now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1,
                        now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                        now.get(Calendar.SECOND)};
                int[] values = new int[7];
                values[0] = 0x41;
                for (int i = 0; i < 6; i++) {
                    values[i + 1] = axtro3 ? fields[i] : toBcd(fields[i]);
                }
                replies.add(frame(values));
                break;
            }
            case 0x50: // set timezone: sign (1 +, 2 -), hours, minutes
                timezone = new int[] {r[1], r[2], r[3]};
                replies.add(frame(0x50));
                break;
            case 0x51: // timezone: sign (1 +, otherwise -), hours, minutes
                replies.add(frame(0x51, timezone[0], timezone[1], timezone[2]));
                break;
            case 0x13: // battery (AXTRO3): level 1-5 (20 % each), charging
                replies.add(frame(0x13, Math.max(1, Math.min(5, (battery + 19) / 20)), charging ? 1 : 0));
                break;
            case 0x27: // firmware version a.b.c
                replies.add(frame(0x27, firmware[0], firmware[1], firmware[2]));
                break;
            case 0x22: { // MAC address in bytes 1-6
                int[] values = new int[7];
                values[0] = 0x22;
                for (int i = 0; i < 6; i++) {
                    values[i + 1] = Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
                }
                replies.add(frame(values));
                break;
            }
            case 0x62: { // UID (2228): 12 ASCII characters in bytes 1-12
                int[] values = new int[13];
                values[0] = 0x62;
                for (int i = 0; i < 12; i++) {
                    values[i + 1] = uid.charAt(i);
                }
                replies.add(frame(values));
                break;
            }
            case 0x67: // show message: one reply per frame, byte 1 the frame index
                replies.add(frame(0x67, r[1]));
                break;
            case 0x46: // sleep status (AXTRO4, 2228): F1 done, F2 in progress
                replies.add(frame(0x46, sleepProcessing ? 0xF2 : 0xF1));
                break;
            case 0x07: // day total of day r[1]
                replies.add(dayTotal(r[1]));
                break;
            case 0x91: // heart-rate minutes of day r[1]
                replies.addAll(heartRatePages(r[1]));
                break;
            case 0x44: // sleep records of sleep day r[1]
                replies.addAll(sleepPages(r[1], axtro3));
                break;
            default:
                break;
        }
        return replies;
    }

    /** [07, d, YY MM DD (binary), steps (3), calories (2), distance (3), 2 period bytes], big-endian. */
    private byte[] dayTotal(int daysAgo) {
        int[] day = {daysAgo, 0, 0, 0};
        String date = null;
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i)[0] == daysAgo) {
                day = days.get(i);
                date = dayDates.get(i);
            }
        }
        int[] ymd = date(daysAgo);
        if (date != null) {
            String[] parts = date.split("-");
            ymd = new int[] {Integer.parseInt(parts[0]) - 2000, Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
        }
        return frame(0x07, daysAgo, ymd[0], ymd[1], ymd[2], day[1] >> 16, day[1] >> 8, day[1], day[2] >> 8, day[2],
                day[3] >> 16, day[3] >> 8, day[3], 0, 0);
    }

    /** Header [91, d, 0, YY MM DD, count (2)], then 20-byte pages [91, seq, 3 x (minute (2), hr, 0, steps (2))]. */
    private List<byte[]> heartRatePages(int daysAgo) {
        long start = today() - daysAgo * (long) DAY;
        List<long[]> minutes = new ArrayList<>();
        for (long[] minute : heartRate) {
            if (minute[0] >= start && minute[0] < start + DAY) {
                minutes.add(minute);
            }
        }
        minutes.sort((a, b) -> Long.compare(a[0], b[0]));
        int[] ymd = date(daysAgo);
        List<byte[]> pages = new ArrayList<>();
        pages.add(frame(0x91, daysAgo, 0, ymd[0], ymd[1], ymd[2], minutes.size() >> 8, minutes.size()));
        for (int i = 0; i < minutes.size(); i += 3) {
            byte[] page = new byte[20];
            page[0] = (byte) 0x91;
            page[1] = (byte) (i / 3);
            for (int j = 0; j < 3 && i + j < minutes.size(); j++) {
                long[] minute = minutes.get(i + j);
                int minuteOfDay = (int) (minute[0] - start);
                int at = 2 + 6 * j;
                page[at] = (byte) (minuteOfDay >> 8);
                page[at + 1] = (byte) minuteOfDay;
                page[at + 2] = (byte) minute[1];
                page[at + 4] = (byte) (minute[2] >> 8);
                page[at + 5] = (byte) minute[2];
            }
            pages.add(page);
        }
        return pages;
    }

    /**
     * Sleep day d (noon to noon; before noon the latest one began yesterday): header [44, d, pages,
     * YY MM DD (binary), count (2)], then pages [44, seq, 6 x (type, stage)], one record per 5
     * minutes from 12:05 (AXTRO3) or 12:00, up to now, each for the 5 minutes before it: F1
     * (stage sleep) with the stage, awake (0) outside the run's sleep periods.
     */
    private List<byte[]> sleepPages(int daysAgo, boolean axtro3) {
        Calendar now = now();
        int back = daysAgo + (now.get(Calendar.HOUR_OF_DAY) < 12 ? 1 : 0);
        long first = (today() - back * (long) DAY + 12 * 60 + (axtro3 ? 5 : 0)) / 5;
        long nowSlot = (today() + now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) / 5;
        int count = (int) Math.max(0, Math.min(SLOTS, nowSlot - first + 1));
        int pageCount = (count + 5) / 6;
        int[] ymd = date(back);
        List<byte[]> pages = new ArrayList<>();
        pages.add(frame(0x44, daysAgo, pageCount, ymd[0], ymd[1], ymd[2], count >> 8, count));
        for (int page = 0; page < pageCount; page++) {
            int[] values = new int[14];
            values[0] = 0x44;
            values[1] = page;
            for (int j = 0; j < 6 && page * 6 + j < count; j++) {
                Integer stage = sleep.get(first + page * 6 + j - 1);
                values[2 + 2 * j] = 0xF1;
                values[3 + 2 * j] = stage == null ? 0 : stage;
            }
            pages.add(frame(values));
        }
        return pages;
    }

    /** The tracker's clock on the SG wall. */
    private Calendar now() {
        Calendar now = Calendar.getInstance(Tempo4Device.SG);
        now.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
        return now;
    }

    /** The tracker's today (midnight, SG wall-clock minutes since the epoch). */
    private long today() {
        long now = System.currentTimeMillis() + clockOffsetMs;
        long wallMinutes = (now + Tempo4Device.SG.getOffset(now)) / 60000L;
        return wallMinutes - wallMinutes % DAY;
    }

    /** {YY, MM, DD} of the tracker's date d days ago. */
    private int[] date(int daysAgo) {
        Calendar date = wallClock(today() - daysAgo * (long) DAY);
        return new int[] {date.get(Calendar.YEAR) - 2000, date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH)};
    }

    private static int minuteOfDay(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static int number(Map<String, Object> map, String key, int fallback) {
        Object value = map.get(key);
        return value == null ? fallback : ((Number) value).intValue();
    }

    /** Stops the radio thread (end of a run). */
    public void stop() {
        radio.shutdownNow();
        advertiser.shutdownNow();
    }
}
