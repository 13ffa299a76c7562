package com.jallelin.pph.tracker.trackertypes;

import com.dradano.start.Js;
import com.dradano.start.SimulatedBleDevice;
import com.dradano.start.TimeServer;
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt;

import androidx.test.core.app.ApplicationProvider;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/** The v1 tracker jobs as JS runs them through PPHTrackerManager, with the local time server. */
public class V1Jobs {
    public static final String AXTRO_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String AXTRO_PASSWORD = "3C0102030405060708090A0B0C0D0E";
    /** Today's samples [minute of day, heart rate, steps so far]: active 09:20-09:40 and 10:00-10:30. */
    public static final List<List<Integer>> TODAY = List.of(List.of(420, 72, 150), List.of(560, 125, 400),
            List.of(565, 128, 600), List.of(570, 130, 800), List.of(575, 126, 1000), List.of(580, 122, 1200),
            List.of(585, 90, 1300), List.of(600, 120, 1500), List.of(605, 125, 1700), List.of(610, 140, 1900),
            List.of(615, 145, 2100), List.of(620, 150, 2300), List.of(625, 130, 2500), List.of(630, 118, 2700),
            List.of(635, 96, 2800));
    public static final List<List<Integer>> YESTERDAY = List.of(List.of(480, 70, 100), List.of(485, 118, 340),
            List.of(490, 122, 580), List.of(495, 124, 820), List.of(500, 121, 1060), List.of(505, 100, 1100));

    public final Js js = new Js();
    private final TimeServer time;

    public V1Jobs() throws Exception {
        time = new TimeServer();
        js.launch(null);
    }

    /** A device step: name, uuid, password, mac, steps 5230 today and 2400 yesterday, the samples. */
    public static Map<String, Object> device(String name, String uuid, String password, String mac) {
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("name", name);
        step.put("uuid", uuid);
        step.put("password", password);
        step.put("mac", mac);
        step.put("steps", List.of(5230, 2400));
        step.put("samples", List.of(TODAY, YESTERDAY));
        return step;
    }

    /** The tracker configuration; registeredToday: registered and last synced today at 10:00 (Singapore). */
    public Map<String, Object> config(String model, String uuid, String password, boolean registeredToday) {
        String day = registeredToday ? LocalDate.now(ZoneId.of("Asia/Singapore")).toString() : "2025-01-01";
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("type", "BLETracker");
        config.put("model", model);
        config.put("name", model);
        config.put("uuid", uuid);
        config.put("serverTimeUrl", time.url());
        config.put("password", password);
        config.put("registeredAt", day + "T10:00:00+0800");
        config.put("lastSyncedAt", registeredToday ? day + "T10:00:00+0800" : "2025-06-01T08:00:00+0800");
        config.put("age", "40");
        config.put("height", "172");
        config.put("weight", "68");
        config.put("gender", "1");
        config.put("timeoutInSeconds", "60");
        return config;
    }

    /** Calls PPHTrackerManager.method and gives what the promise settled with. */
    public String call(String method, Object... args) throws Exception {
        return js.call("PPHTrackerManager", method, Js.list(args), 40000).toString();
    }

    /** buildTracker with the configuration, then setup. */
    public String setup(Map<String, Object> config) throws Exception {
        call("buildTracker", config);
        return call("setup", new LinkedHashMap<>());
    }

    /** A GATT link to the simulated device at the address, for driving a command center directly. */
    public static PPHBluetoothGatt connect(String address) {
        PPHBluetoothGatt gatt = new PPHBluetoothGatt(ApplicationProvider.getApplicationContext(), List.of());
        boolean[] connected = {false};
        gatt.connectPeripheral(SimulatedBleDevice.adapter().getRemoteDevice(address), e -> {
            connected[0] = e == null;
            return Unit.INSTANCE;
        });
        Js.waitFor(() -> connected[0], 10000);
        return gatt;
    }

    public void close() {
        SimulatedBleDevice.reset();
        time.stop();
    }
}
