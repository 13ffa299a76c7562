// The tracker steps of the start (see README.md): the phone's Bluetooth and permissions, simulated
// BLE devices advertising nearby, buildTracker for every configuration that PPHTrackerManager
// offers and a simulated Tempo4 (model "1963").
package com.dradano.start;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class TrackerSteps {
    /** How often a nearby device advertises, in ms. */
    private static final long ADVERTISING_INTERVAL = 100;

    private final Js js;
    private final PrintStream out;
    private final List<Map<String, Object>> nearby = new CopyOnWriteArrayList<>();
    private Handler main;
    private boolean advertising;
    static Tempo4Device tempo4;

    public TrackerSteps(Js js, PrintStream out) {
        this.js = js;
        this.out = out;
    }

    /** Runs the step if it is a tracker step; false if it is not one. */
    public boolean run(Map<String, Object> step) throws Exception {
        if (step.containsKey("permissions")) {
            List<String> granted = new ArrayList<>();
            for (Object permission : (List<?>) step.get("permissions")) {
                granted.add(String.valueOf(permission));
            }
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted.toArray(new String[0]));
            out.println("permissions granted: " + granted);
        } else if (step.containsKey("bluetooth")) {
            bluetooth(Js.map(step.get("bluetooth")));
        } else if (step.containsKey("buildTrackers")) {
            buildTrackers(Js.map(step.get("buildTrackers")));
        } else {
            return false;
        }
        return true;
    }

    public BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * {"enabled": bool, "nearby": [{"name", "address", "rssi", "uuid"}]}: switches Bluetooth and
     * replaces the devices that advertise; every active LE scan receives their adverts, filtered
     * by its scan filters as the phone does (no filter: every advert).
     */
    private void bluetooth(Map<String, Object> spec) {
        if (spec.containsKey("enabled")) {
            shadowOf(adapter()).setEnabled((Boolean) spec.get("enabled"));
        }
        if (spec.containsKey("nearby")) {
            nearby.clear();
            for (Object device : (List<?>) spec.get("nearby")) {
                nearby.add(Js.map(device));
            }
        }
        if (!advertising) {
            advertising = true;
            main = new Handler(Looper.getMainLooper());
            main.post(this::advertise);
        }
        out.println("bluetooth: enabled " + adapter().isEnabled() + ", nearby " + nearby);
    }

    private void advertise() {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() == null) {
                continue;
            }
            for (Map<String, Object> device : nearby) {
                ScanResult result = scanResult(device);
                boolean matches = scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters()) {
                    matches |= filter.matches(result);
                }
                if (matches && scanner.getActiveScans().contains(scan)) {
                    scan.scanCallback().onScanResult(1, result);
                }
            }
        }
        main.postDelayed(this::advertise, ADVERTISING_INTERVAL);
    }

    private ScanResult scanResult(Map<String, Object> spec) {
        BluetoothDevice device = adapter().getRemoteDevice(String.valueOf(spec.get("address")));
        String name = (String) spec.get("name");
        shadowOf(device).setName(name);
        int rssi = ((Number) spec.getOrDefault("rssi", -60.0)).intValue();
        return new ScanResult(device, scanRecord(name, (String) spec.get("uuid")), rssi, System.nanoTime());
    }

    /** The advert: the complete local name and, if given, the complete 128-bit service UUID list. */
    private static ScanRecord scanRecord(String name, String uuid) {
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer advert = ByteBuffer.allocate(2 + nameBytes.length + (uuid == null ? 0 : 18)).order(ByteOrder.LITTLE_ENDIAN);
        advert.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        if (uuid != null) {
            UUID id = UUID.fromString(uuid);
            advert.put((byte) 17).put((byte) 0x07).putLong(id.getLeastSignificantBits()).putLong(id.getMostSignificantBits());
        }
        try {
            return (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) advert.array());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls PPHTrackerManager.buildTracker for every entry of its supportList with the given
     * config and the entry as model; the type is the entry for "SamsungHealth" and "Ixsanex", else
     * "BLETracker". Prints each result and the facade that the factory built.
     */
    @SuppressWarnings("unchecked")
    private void buildTrackers(Map<String, Object> config) throws Exception {
        Object module = js.module("PPHTrackerManager");
        Object[] supportList = (Object[]) ((com.facebook.react.bridge.BaseJavaModule) module).getConstants().get("supportList");
        Field tracker = module.getClass().getDeclaredField("tracker");
        tracker.setAccessible(true);
        for (Object entry : supportList) {
            Map<String, Object> args = new LinkedHashMap<>(config);
            args.put("type", entry.equals("SamsungHealth") || entry.equals("Ixsanex") ? entry : "BLETracker");
            args.put("model", entry);
            tracker.set(module, null);
            Js.Result result = js.call("PPHTrackerManager", "buildTracker", Js.list(args), 10000);
            Object facade = tracker.get(module);
            out.println("buildTracker " + entry + " -> " + result + (facade == null ? "" : ", facade " + facade.getClass().getSimpleName()));
        }
    }

    /**
     * {"tempo4": {name, address, ...}}: starts a simulated Tempo4 (see Tempo4Device); with
     * "dfuPackage" (a path) and "dfuImageSize" it also writes a firmware package there.
     */
    static String tempo4(Map<String, Object> spec) throws Exception {
        if (tempo4 != null) {
            tempo4.stop();
        }
        tempo4 = new Tempo4Device(spec).start();
        if (spec.containsKey("dfuPackage")) {
            Tempo4Device.writeDfuPackage((String) spec.get("dfuPackage"),
                    ((Number) spec.getOrDefault("dfuImageSize", 20000.0)).intValue());
        }
        return tempo4.name + " " + tempo4.address;
    }
}
