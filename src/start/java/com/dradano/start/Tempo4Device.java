// Simulated Tempo4 tracker (model "1963", a device): answers, through Robolectric's Bluetooth
// shadows, the frames that trackertypes/tempo4 and trackercommon/commands send, from the data the
// run gives it (days of steps, per-minute activity, sleep periods, battery, firmware, UID). After
// the DFU-mode command it restarts as the DFU target "Dfu1963e" (Tempo4DfuTarget).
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
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

public class Tempo4Device {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final TimeZone SG = TimeZone.getTimeZone("Asia/Singapore");
    static final int DAY = 24 * 60;

    /** One minute of activity: minutes since the epoch (SG wall clock), level byte, steps. */
    static final class Minute {
        final long minute;
        final int level;
        final int steps;

        Minute(long minute, int level, int steps) {
            this.minute = minute;
            this.level = level;
            this.steps = steps;
        }
    }

    /** One sleep period: the minute it starts (SG wall clock) and one stage (1-4) per minute. */
    static final class Sleep {
        final long start;
        final byte[] stages;

        Sleep(long start, byte[] stages) {
            this.start = start;
            this.stages = stages;
        }
    }

    final String name;
    final String address;
    final String password;
    final String uid;
    final int[] firmware = new int[3];
    int battery;
    boolean charging;
    boolean autoSleep;
    public boolean lastSynced;
    long clockOffsetMs;
    int timezoneLow;
    int timezoneHigh;
    int[] profile;
    /** Day totals, newest first: {daysAgo, steps, calories, distance}. */
    final List<int[]> days = new ArrayList<>();
    final List<Minute> activity = new ArrayList<>();
    final List<Sleep> sleeps = new ArrayList<>();
    /** Every request the device received, as hex (for the run's output and the tests). */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private int activityCursor;
    private int sleepCursor;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    public volatile Tempo4DfuTarget dfuTarget;

    /**
     * From the run's data: name, address, password (hex), uid (12 characters), firmware "a.b.c",
     * battery, charging, autoSleep, days [{daysAgo, steps, calories, distance}], activity
     * [{daysAgo, at "HH:mm", minutes, level (a number or a list taken in turn), steps}] (per
     * minute), sleep [{daysAgo, at "HH:mm",
     * stages "stage:minutes,..."}] with stages 1 deep, 2 light, 3 REM, 4 awake.
     */
    public Tempo4Device(Map<String, Object> spec) {
        name = (String) spec.getOrDefault("name", "T4-1963");
        address = (String) spec.getOrDefault("address", "C0:FF:EE:19:63:01");
        password = (String) spec.getOrDefault("password", "3C0000000000000000000000000000");
        uid = (String) spec.getOrDefault("uid", "T4A100001234");
        String[] version = ((String) spec.getOrDefault("firmware", "1.0.0")).split("\\.");
        for (int i = 0; i < 3; i++) {
            firmware[i] = Integer.parseInt(version[i]);
        }
        battery = number(spec, "battery", 80);
        charging = Boolean.TRUE.equals(spec.get("charging"));
        autoSleep = Boolean.TRUE.equals(spec.get("autoSleep"));
        long today = today();
        for (Object item : (List<?>) spec.getOrDefault("days", List.of())) {
            Map<String, Object> day = Js.map(item);
            days.add(new int[] {number(day, "daysAgo", 0), number(day, "steps", 0),
                    number(day, "calories", 0), number(day, "distance", 0)});
        }
        days.sort((a, b) -> a[0] - b[0]);
        for (Object item : (List<?>) spec.getOrDefault("activity", List.of())) {
            Map<String, Object> run = Js.map(item);
            long start = today - number(run, "daysAgo", 0) * (long) DAY + minuteOfDay((String) run.get("at"));
            Object level = run.getOrDefault("level", 0.0);
            List<?> levels = level instanceof List ? (List<?>) level : List.of(level);
            for (int i = 0; i < number(run, "minutes", 1); i++) {
                activity.add(new Minute(start + i, ((Number) levels.get(i % levels.size())).intValue(),
                        number(run, "steps", 0)));
            }
        }
        activity.sort((a, b) -> Long.compare(b.minute, a.minute));
        for (Object item : (List<?>) spec.getOrDefault("sleep", List.of())) {
            Map<String, Object> period = Js.map(item);
            ByteArrayOutputStream stages = new ByteArrayOutputStream();
            for (String part : ((String) period.get("stages")).split(",")) {
                String[] stageAndMinutes = part.trim().split(":");
                for (int i = 0; i < Integer.parseInt(stageAndMinutes[1]); i++) {
                    stages.write(Integer.parseInt(stageAndMinutes[0]));
                }
            }
            sleeps.add(new Sleep(today - number(period, "daysAgo", 0) * (long) DAY
                    + minuteOfDay((String) period.get("at")), stages.toByteArray()));
        }
        sleeps.sort((a, b) -> Long.compare(b.start, a.start));
    }

    /**
     * The vendor's firmware package for the update: a Nordic DFU zip (manifest.json, init packet
     * application.dat, image application.bin of the given size) written to the path.
     */
    public static void writeDfuPackage(String path, int imageSize) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Random random = new Random(imageSize);
        byte[] image = new byte[imageSize];
        random.nextBytes(image);
        byte[] init = new byte[32];
        random.nextBytes(init);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{\"manifest\": {\"application\": {\"bin_file\": \"application.bin\", \"dat_file\": \"application.dat\"}}}"
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("application.dat"));
            zip.write(init);
            zip.putNextEntry(new ZipEntry("application.bin"));
            zip.write(image);
        }
    }

    /** Powers Bluetooth on, lets the app use it and starts advertising. */
    public Tempo4Device start() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        advertise(device, name, SERVICE);
        return this;
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A scan result with flags, the 128-bit service UUID and the complete local name. */
    static void advertise(BluetoothDevice device, String name, UUID service) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        record.write(17);
        record.write(0x07);
        long[] halves = {service.getLeastSignificantBits(), service.getMostSignificantBits()};
        for (long half : halves) {
            for (int i = 0; i < 8; i++) {
                record.write((int) (half >>> (8 * i)) & 0xFF);
            }
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record.toByteArray()));
        ScanResult result = new ScanResult(device, scanRecord, -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        // scans already running hear the new advertisement too
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** A new GATT client: offer the service, then report the connection from the radio thread. */
    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                boolean set = super.setValue(value);
                byte[] request = value.clone();
                radio.execute(() -> answer(request));
                return set;
            }
        };
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notify);
        shadowOf(newGatt).setGattCallback(new AndroidDelivery(shadowOf(newGatt).getGattCallback(), newGatt));
        radio.execute(() -> {
            pause(20);
            shadowOf(newGatt).notifyConnection(address);
        });
    }

    /**
     * Android hands a disconnection to the app's callback later, from its Bluetooth thread, and not
     * at all once the app closed the BluetoothGatt; Robolectric calls it at once inside
     * disconnect(). This delivers it as Android does; every other callback passes straight on.
     */
    private final class AndroidDelivery extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGatt client;

        AndroidDelivery(BluetoothGattCallback app, BluetoothGatt client) {
            this.app = app;
            this.client = client;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                app.onConnectionStateChange(g, status, newState);
                return;
            }
            radio.execute(() -> {
                pause(20);
                if (!shadowOf(client).isClosed()) {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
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
        if ((request[0] & 0xFF) == 0x47) {
            rebootToDfu();
        }
    }

    /** The replies to one request frame. */
    List<byte[]> reply(byte[] request) {
        int[] r = new int[request.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = request[i] & 0xFF;
        }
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
            case 0x04: // tracker parameters: byte 7 auto sleep tracking
                replies.add(frame(0x04, 0, 0, 0, 0, 0, 0, autoSleep ? 1 : 0));
                break;
            case 0x03: // set tracker parameters: byte 7 0x81 on, 0x80 off
                autoSleep = r[7] == 0x81;
                replies.add(frame(0x03));
                break;
            case 0x01: // set time: BCD SG wall clock in bytes 1-6, timezone offset low byte 8, high 9
                Calendar set = Calendar.getInstance(SG);
                set.clear();
                set.set(2000 + bcd(r[1]), bcd(r[2]) - 1, bcd(r[3]), bcd(r[4]), bcd(r[5]), bcd(r[6]));
                clockOffsetMs = set.getTimeInMillis() - System.currentTimeMillis();
                timezoneLow = r[8];
                timezoneHigh = r[9];
                replies.add(frame(0x01));
                break;
            case 0x41: { // time: BCD bytes 1-6, timezone offset low byte 13, high 14
                Calendar now = Calendar.getInstance(SG);
                now.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
                replies.add(frame(0x41, toBcd(now.get(Calendar.YEAR) - 2000), toBcd(now.get(Calendar.MONTH) + 1),
                        toBcd(now.get(Calendar.DAY_OF_MONTH)), toBcd(now.get(Calendar.HOUR_OF_DAY)),
                        toBcd(now.get(Calendar.MINUTE)), toBcd(now.get(Calendar.SECOND)), 0, 0, 0, 0, 0, 0,
                        timezoneLow, timezoneHigh));
                break;
            }
            case 0x13: // battery: level, charging
                replies.add(frame(0x13, battery, charging ? 1 : 0));
                break;
            case 0x27: // firmware version a.b.c
                replies.add(frame(0x27, firmware[0], firmware[1], firmware[2]));
                break;
            case 0x62: { // UID: 12 ASCII characters in bytes 1-12
                int[] uidFrame = new int[13];
                uidFrame[0] = 0x62;
                for (int i = 0; i < 12; i++) {
                    uidFrame[i + 1] = uid.charAt(i);
                }
                replies.add(frame(uidFrame));
                break;
            }
            case 0x47: // DFU mode
                replies.add(frame(0x47));
                break;
            case 0x67: // show message: one reply per frame, byte 1 the frame index
                replies.add(frame(0x67, r[1]));
                break;
            case 0x07: // day totals: one 25-byte set per day, newest first, then 07 FF
                for (int[] day : days) {
                    replies.add(dayTotal(day));
                }
                replies.add(new byte[] {0x07, (byte) 0xFF});
                break;
            case 0x5A: // activity segments: option 0 the latest, 2 the next older one
                activityCursor = r[1] == 0 ? 0 : activityCursor + 1;
                replies.addAll(activitySegment(activityCursor));
                replies.add(new byte[] {0x5A, (byte) 0xFF});
                break;
            case 0x44: // sleep segments: one period each, option 0 the latest, 2 the next older one
                sleepCursor = r[1] == 0 ? 0 : sleepCursor + 1;
                if (sleepCursor < sleeps.size()) {
                    replies.addAll(sleepRows(sleeps.get(sleepCursor), sleepCursor));
                }
                replies.add(new byte[] {0x44, (byte) 0xFF});
                break;
            default:
                break;
        }
        return replies;
    }

    /** [07, battery, YY MM DD (BCD), calories, walk steps, resting HR, run steps (4 bytes LE each), distance (2 LE), vpa, mvpa]. */
    private byte[] dayTotal(int[] day) {
        Calendar date = wallClock(today() - day[0] * (long) DAY);
        byte[] set = new byte[25];
        set[0] = 0x07;
        set[1] = (byte) battery;
        set[2] = (byte) toBcd(date.get(Calendar.YEAR) - 2000);
        set[3] = (byte) toBcd(date.get(Calendar.MONTH) + 1);
        set[4] = (byte) toBcd(date.get(Calendar.DAY_OF_MONTH));
        littleEndian(set, 5, 4, day[2]);
        littleEndian(set, 9, 4, day[1]);
        littleEndian(set, 21, 2, day[3]);
        return set;
    }

    /** Segment n: up to 160 minutes, newest first, 13-byte sets four to a notification. */
    private List<byte[]> activitySegment(int n) {
        List<byte[]> packets = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int from = n * 160;
        for (int i = from; i < Math.min(activity.size(), from + 160); i++) {
            Minute minute = activity.get(i);
            Calendar at = wallClock(minute.minute);
            byte[] set = new byte[13];
            set[0] = 0x5A;
            set[1] = (byte) i;
            set[2] = (byte) (i >> 8);
            set[3] = (byte) toBcd(at.get(Calendar.YEAR) - 2000);
            set[4] = (byte) toBcd(at.get(Calendar.MONTH) + 1);
            set[5] = (byte) toBcd(at.get(Calendar.DAY_OF_MONTH));
            set[6] = (byte) toBcd(at.get(Calendar.HOUR_OF_DAY));
            set[7] = (byte) toBcd(at.get(Calendar.MINUTE));
            set[8] = (byte) minute.level;
            set[10] = (byte) (minute.steps >> 16);
            set[11] = (byte) (minute.steps >> 8);
            set[12] = (byte) minute.steps;
            packet.write(set, 0, 13);
            if (packet.size() == 52) {
                packets.add(packet.toByteArray());
                packet.reset();
            }
        }
        if (packet.size() > 0) {
            packets.add(packet.toByteArray());
        }
        return packets;
    }

    /**
     * A sleep period as 57-byte rows [44, sequence (2 LE), row count, row number, 52 payload bytes],
     * sent with the row numbers counting down. The payload, row 0 first: length (2 LE), YY MM DD
     * hh mm ss, lie-on-bed hh mm, out-of-bed hh mm, transitions 3, 2 spare bytes, one sleep-awake
     * interval (hh mm, hh mm), then one stage nibble per minute from falling asleep to waking.
     */
    private List<byte[]> sleepRows(Sleep sleep, int index) {
        Calendar start = wallClock(sleep.start);
        Calendar end = wallClock(sleep.start + sleep.stages.length - 1);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int[] head = {0, 0, toBcd(start.get(Calendar.YEAR) - 2000), toBcd(start.get(Calendar.MONTH) + 1),
                toBcd(start.get(Calendar.DAY_OF_MONTH)), toBcd(start.get(Calendar.HOUR_OF_DAY)),
                toBcd(start.get(Calendar.MINUTE)), 0,
                toBcd(start.get(Calendar.HOUR_OF_DAY)), toBcd(start.get(Calendar.MINUTE)),
                toBcd(end.get(Calendar.HOUR_OF_DAY)), toBcd(end.get(Calendar.MINUTE)),
                3, 0, 0,
                toBcd(start.get(Calendar.HOUR_OF_DAY)), toBcd(start.get(Calendar.MINUTE)),
                toBcd(end.get(Calendar.HOUR_OF_DAY)), toBcd(end.get(Calendar.MINUTE))};
        for (int value : head) {
            payload.write(value);
        }
        for (int i = 0; i < sleep.stages.length; i += 2) {
            int low = i + 1 < sleep.stages.length ? sleep.stages[i + 1] : 0;
            payload.write(sleep.stages[i] << 4 | low);
        }
        byte[] data = payload.toByteArray();
        data[0] = (byte) data.length;
        data[1] = (byte) (data.length >> 8);
        int rows = (data.length + 51) / 52;
        List<byte[]> frames = new ArrayList<>();
        for (int k = 0; k < rows; k++) {
            int rowNumber = rows - 1 - k;
            int sequence = index * 16 + k;
            byte[] row = new byte[57];
            row[0] = 0x44;
            row[1] = (byte) sequence;
            row[2] = (byte) (sequence >> 8);
            row[3] = (byte) rows;
            row[4] = (byte) rowNumber;
            System.arraycopy(data, rowNumber * 52, row, 5, Math.min(52, data.length - rowNumber * 52));
            frames.add(row);
        }
        return frames;
    }

    /** The device switched to DFU mode: it drops the link and comes back as "Dfu1963e". */
    private void rebootToDfu() {
        pause(200);
        if (!shadowOf(gatt).isClosed()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
        pause(300);
        dfuTarget = new Tempo4DfuTarget("Dfu1963e", nextAddress(address)).start();
    }

    static String nextAddress(String address) {
        int last = Integer.parseInt(address.substring(address.length() - 2), 16);
        return address.substring(0, address.length() - 2) + String.format("%02X", (last + 1) & 0xFF);
    }

    /** A 16-byte reply: the values, zero padding, the checksum (sum & 0xFF) last. */
    static byte[] frame(int... values) {
        byte[] frame = new byte[16];
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
            sum += values[i] & 0xFF;
        }
        frame[15] = (byte) sum;
        return frame;
    }

    static String checksumHex(String hex) {
        int sum = 0;
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return String.format("%02X", sum & 0xFF);
    }

    private static void littleEndian(byte[] target, int offset, int length, int value) {
        for (int i = 0; i < length; i++) {
            target[offset + i] = (byte) (value >> (8 * i));
        }
    }

    static int toBcd(int value) {
        return value / 10 * 16 + value % 10;
    }

    static int bcd(int value) {
        return (value >> 4) * 10 + (value & 0x0F);
    }

    /** Today's midnight (SG), in minutes since the epoch on the SG wall clock. */
    static long today() {
        long now = System.currentTimeMillis();
        long wallMinutes = (now + SG.getOffset(now)) / 60000L;
        return wallMinutes - wallMinutes % DAY;
    }

    static Calendar wallClock(long wallMinute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(wallMinute * 60000L);
        return calendar;
    }

    private static int minuteOfDay(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static int number(Map<String, Object> map, String key, int fallback) {
        Object value = map.get(key);
        return value == null ? fallback : ((Number) value).intValue();
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    static void pause(long ms) {
        try {
            TimeUnit.MILLISECONDS.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops the radio thread (end of a run). */
    public void stop() {
        radio.shutdownNow();
        if (dfuTarget != null) {
            dfuTarget.stop();
        }
    }
}
