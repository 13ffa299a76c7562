/*
 * Robolectric tests of PPHTrackerManager and the tracker classes behind it. Some tests call the
 * module as JS would, through Js.call; others drive PPHBluetoothScanner, PPHPermissionManager and
 * the GATT transceivers directly, using shadows to fake the adapter, activity results and GATT
 * write results. Before each test MainActivity is launched and three permissions are granted
 * through TrackerSteps. The field helper reads private module fields by reflection, so a test can
 * check which tracker or scanner a call left behind. events collects every emit message in order,
 * which the batch-scan tests wait on and compare.
 */
package com.jallelin.pph.rntracker;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.dradano.MainActivity;
import com.dradano.start.Js;
import com.dradano.start.TrackerSteps;
import com.jallelin.pph.tracker.PPHBatchScannerFacade;
import com.jallelin.pph.tracker.PPHTrackerDevice;
import com.jallelin.pph.tracker.PPHTrackerPersistenceService;
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt;
import com.jallelin.pph.tracker.coreble.PPHBluetoothScanner;
import com.jallelin.pph.tracker.coreble.PPHPermissionManager;
import com.jallelin.pph.tracker.coreblev2.PPHBleGattTransceiver;
import com.jallelin.pph.tracker.models.PPHBleCommandParams;
import com.jallelin.pph.tracker.models.PPHBleCommandV3;
import com.jallelin.pph.tracker.models.SendCommandResponse;
import com.jallelin.pph.tracker.trackercommon.commands.PPHShowMessageCommand;
import com.jallelin.pph.tracker.trackercommon.commands.PPHShowMessageCommandParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of PPHTrackerManager, called as JS calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PPHTrackerManagerTest {
    private final Js js = new Js();
    /**
     * TrackerSteps writes its progress to a byte stream that nothing reads, so test output stays
     * quiet.
     */
    private final TrackerSteps steps = new TrackerSteps(js, new PrintStream(new java.io.ByteArrayOutputStream()));

    @Before
    public void launch() throws Exception {
        // Launching MainActivity gives the module an activity for the Bluetooth prompt used in the
        // batch-scan test.
        js.launch(new Intent(Intent.ACTION_MAIN).setClassName("com.dradano", MainActivity.class.getName()));
        // Grants location, connect and scan permissions before any test runs.
        steps.run(Js.map(Js.parse("{\"permissions\": [\"android.permission.ACCESS_FINE_LOCATION\","
                + " \"android.permission.BLUETOOTH_CONNECT\", \"android.permission.BLUETOOTH_SCAN\"]}")));
    }

    private static Map<String, Object> config(String type, String model) {
        // Base configuration; each call sets its own type and model, so one test can build several
        // trackers from it.
        Map<String, Object> config = Js.map(Js.parse("{\"name\": \"AXTRO3-7A02\", \"uuid\": \"\", \"password\": \"3132\","
                + " \"serverTimeUrl\": \"http://127.0.0.1:18765/\", \"registeredAt\": \"2026-12-01T08:00:00+08:00\"}"));
        config.put("type", type);
        config.put("model", model);
        return config;
    }

    private Object field(String name) throws Exception {
        Object module = js.module("PPHTrackerManager");
        // getDeclaredField searches only the module's own class, not its superclasses.
        Field field = module.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(module);
    }

    private Js.Result call(String method, Object... args) throws Exception {
        // Each call waits up to 5000 ms for the promise.
        return js.call("PPHTrackerManager", method, Js.list(args), 5000);
    }

    @Test
    public void buildTrackerBuildsTheFacadeOfEveryConfigurationAndRejectsAnIncompleteOne() throws Exception {
        Map<String, String> facades = new HashMap<>();
        // Iterates the supportList constant, so a model added there is built here too.
        for (Object model : (Object[]) ((PPHTrackerManager) js.module("PPHTrackerManager")).getConstants().get("supportList")) {
            // SamsungHealth and Ixsanex are their own types; every other model is built as a
            // BLETracker.
            String type = model.equals("SamsungHealth") || model.equals("Ixsanex") ? (String) model : "BLETracker";
            Js.Result result = call("buildTracker", config(type, (String) model));
            assertTrue(model + " " + result, result.resolved);
            // Each build replaces the tracker field, so its class is read right after the call.
            facades.put((String) model, field("tracker").getClass().getSimpleName());
        }
        // TreeMap sorts the keys so the expected string is stable; several models share
        // PPHBleFacade.
        assertEquals("{1810=PPHBleFacade, 1811=PPHBleFacade, 1963=PPHTempo4Tracker, 2228=PPHTempo5CTracker,"
                + " AXTRO3=PPHAxtroFit3Tracker, AXTRO4=PPHAxtroFit4Tracker, AXTRO_FIT=PPHBleFacade, AXTRO_FIT_2=PPHBleFacade,"
                + " BX02=PPHBleFacade, Ixsanex=PPHIxsanex, SamsungHealth=PPHSamsungHealth, WP-809=PPHBleFacade}",
                new java.util.TreeMap<>(facades).toString());

        Map<String, Object> incomplete = config("BLETracker", "AXTRO3");
        incomplete.remove("password");
        // Without a password the build rejects with code "2" and "param invalid".
        assertEquals("reject {\"code\":\"2\",\"message\":\"param invalid\"}", call("buildTracker", incomplete).toString());
    }

    @Test
    public void permissionAlertTextsAreSetAndHealthKitIsNotOffered() throws Exception {
        Map<String, Object> texts = Js.map(Js.parse("{\"allowAppPermissionAlertText\": \"Allow H365\","
                + " \"allowLocationPermissionAlertText\": \"Turn on location\"}"));
        // The texts are stored on the module's permission manager, read back through its private
        // field.
        assertEquals("resolve null", call("setupPermissionsAlertConfig", texts).toString());
        PPHPermissionManager permissions = (PPHPermissionManager) field("permissionManager");
        assertEquals("Allow H365", permissions.getAllowAppPermissionAlertText());
        assertEquals("Turn on location", permissions.getAllowLocationPermissionAlertText());
        // Resolves false even though true was passed.
        assertEquals("resolve false", call("requestHealthKitPermission", true).toString());
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Js.Message message : js.messages) {
            if (message.method.equals("emit")) {
                // Each entry is the event name followed by the JSON of argument 1.
                events.add(message.name() + " " + message.json(1));
            }
        }
        return events;
    }

    @Test
    public void batchScanSendsMatchingNamesStrongestFirstUntilStopped() throws Exception {
        // BX02-02 has the strongest signal but a non-matching name.
        steps.run(Js.map(Js.parse("{\"bluetooth\": {\"enabled\": true, \"nearby\": ["
                + "{\"name\": \"AXTRO3-01\", \"address\": \"C4:7C:8D:00:00:01\", \"rssi\": -80},"
                + "{\"name\": \"BX02-02\", \"address\": \"C4:7C:8D:00:00:02\", \"rssi\": -30},"
                + "{\"name\": \"AXTRO3-03\", \"address\": \"C4:7C:8D:00:00:03\", \"rssi\": -50}]}}")));
        call("batchScanByModel", "AXTRO3");
        Js.waitFor(() -> events().size() == 2, 2000);
        // Each event lists all matches so far, strongest first: -50 comes before -80, and BX02-02
        // never appears.
        assertEquals(List.of("BatchScanResult [\"AXTRO3-01\"]", "BatchScanResult [\"AXTRO3-03\",\"AXTRO3-01\"]"), events());

        call("stopScan");
        // stopScan leaves no active scan on the shadowed scanner.
        assertTrue(shadowOf(steps.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        // with Bluetooth off the user is asked to turn it on, and declines
        steps.run(Js.map(Js.parse("{\"bluetooth\": {\"enabled\": false}}")));
        // With Bluetooth off, the scan asks the activity to turn it on.
        call("batchScanByModel", "AXTRO3");
        ShadowActivity activity = shadowOf(js.activity.get());
        // Answers the pending enable request with RESULT_CANCELED.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The decline comes through as a third event.
        assertEquals("BatchScanError \"ble is off\"", events().get(2));
    }

    private static Unit add(List<String> results, String result) {
        // Returns Unit so the method can be the body of a Kotlin function-type lambda.
        results.add(result);
        return Unit.INSTANCE;
    }

    @Test
    public void aSecondBatchScanOfTheSameScannerSendsItsMatchesAgain() throws Exception {
        steps.run(Js.map(Js.parse("{\"bluetooth\": {\"enabled\": true, \"nearby\": ["
                + "{\"name\": \"AXTRO3-01\", \"address\": \"C4:7C:8D:00:00:01\", \"rssi\": -80},"
                + "{\"name\": \"AXTRO3-03\", \"address\": \"C4:7C:8D:00:00:03\", \"rssi\": -50}]}}")));
        call("batchScanByModel", "AXTRO3");
        Js.waitFor(() -> events().size() == 2, 2000);
        // Stops the first scan before starting a second one on the same facade, read from its
        // private field.
        call("stopScan");
        ((PPHBatchScannerFacade) field("batchScanner")).batchScan("AXTRO3");
        // Five events means three came from the second scan: an empty list first, then both
        // matches again, so names from the first scan are not remembered.
        Js.waitFor(() -> events().size() == 5, 2000);
        assertEquals(List.of("BatchScanResult []", "BatchScanResult [\"AXTRO3-01\"]",
                "BatchScanResult [\"AXTRO3-03\",\"AXTRO3-01\"]"), events().subList(2, events().size()));
    }

    @Test
    public void anInterruptedPermissionRequestReportsTheMissingPermissions() {
        // Denies all three permissions so a request is needed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        PPHPermissionManager permissions = new PPHPermissionManager(RuntimeEnvironment.getApplication());
        // The permission-result callback does nothing; only the isPermissionGranted result is
        // checked.
        permissions.config(js.activity.get(), (code, requested) -> Unit.INSTANCE);
        List<String> results = new ArrayList<>();
        permissions.isPermissionGranted((granted, missing) -> add(results, granted + " " + missing));
        // Request code 3232 with empty arrays stands for a request that returned no answers.
        permissions.onRequestPermissionsResult(3232, new String[0], new int[0]);
        // The missing names drop the android.permission prefix and, as asserted, list two of the
        // three denied permissions.
        assertEquals(List.of("false [ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT]"), results);
    }

    @Test
    public void aUniqueScanReportsOnceItsDuplicateOrItsFailureAndBluetoothOffIsAnError() throws Exception {
        steps.run(Js.map(Js.parse("{\"bluetooth\": {\"enabled\": true, \"nearby\": ["
                + "{\"name\": \"Dfu1963e\", \"address\": \"C4:7C:8D:00:00:01\"},"
                + "{\"name\": \"Dfu1963e\", \"address\": \"C4:7C:8D:00:00:02\"}]}}")));
        // A scanner over the shadowed adapter, with default settings and an empty list.
        PPHBluetoothScanner scanner = new PPHBluetoothScanner(steps.adapter(), new ScanSettings.Builder().build(), List.of());
        List<String> results = new CopyOnWriteArrayList<>();
        // Two devices share the name, so a unique scan reports the duplicate error.
        scanner.scanUniquePeripheral("Dfu1963e", 300, (error, device) -> add(results, "duplicate " + error));
        // The condition never holds, so this is a plain 800 ms wait for the scan callback.
        Js.waitFor(() -> false, 800);
        scanner.scanUniquePeripheral("Dfu0000e", 300, (error, device) -> add(results, "failed " + error));
        // Calling onScanFailed by hand simulates a scan that is already running, which comes out
        // as IsScanning.
        scanner.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        Js.waitFor(() -> false, 800);
        steps.run(Js.map(Js.parse("{\"bluetooth\": {\"enabled\": false}}")));
        // Turning off always-available scanning as well makes Bluetooth count as fully off.
        shadowOf(steps.adapter()).setBleScanAlwaysAvailable(false);
        scanner.scanPeripheral((error, device) -> add(results, "off " + error));
        // Each scan reports exactly once, in this order.
        assertEquals(List.of("duplicate OTADuplicateDfuTempo4TrackerFound", "failed IsScanning", "off BleIsOff"), results);
    }

    private static PPHBleCommandV3<PPHBleCommandParams, SendCommandResponse> anyReplyCommand() {
        // A command whose single request frame is 0x22 and which finishes after the first response
        // arrives.
        return new PPHBleCommandV3<PPHBleCommandParams, SendCommandResponse>(new PPHBleCommandParams(), UUID.randomUUID()) {
            @Override public String getName() { return "any reply"; }
            @Override public short getCommandIdByte() { return 0x22; }
            @Override public short getErrorByte() { return 0xA2; }
            @Override public List<Short> getBaseBytes() { return List.of(); }
            @Override public List<short[]> buildRequest() { return List.of(new short[] {0x22}); }
            @Override public boolean responsesCompletelyReceived(List<short[]> requests, List<short[]> responses) { return !responses.isEmpty(); }
            @Override public SendCommandResponse handleResponse(List<short[]> responses) { return new SendCommandResponse(null); }
        };
    }

    @Test
    public void gattReportsTheConnectionOnceFreesARefusedWriteAndEndsACommandOnce() throws Exception {
        // The write and notify characteristics the transceiver looks up by UUID.
        String write = "0000fff6-0000-1000-8000-00805f9b34fb", notify = "0000fff7-0000-1000-8000-00805f9b34fb";
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(write), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(notify), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(notifyCharacteristic);
        BluetoothDevice device = steps.adapter().getRemoteDevice("C4:7C:8D:00:00:09");
        List<String> results = new CopyOnWriteArrayList<>();
        PPHBleGattTransceiver transceiver = new PPHBleGattTransceiver(RuntimeEnvironment.getApplication(), List.of(), write, notify);
        // connectPeripheral opens the GATT, which is read from a private field so its shadow can
        // be driven.
        transceiver.connectPeripheral(device, error -> add(results, "connect " + error));
        Field gattField = PPHBleGattTransceiver.class.getDeclaredField("bluetoothGatt");
        gattField.setAccessible(true);
        BluetoothGatt gatt = (BluetoothGatt) gattField.get(transceiver);
        // The service is made discoverable, so discovery finds both characteristics.
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        // A disconnect after connecting does not fire the connect callback a second time.
        transceiver.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // The older GATT class is driven with the same gatt and also reports its connection once.
        PPHBluetoothGatt v1 = new PPHBluetoothGatt(RuntimeEnvironment.getApplication(), List.of());
        v1.connectPeripheral(device, error -> add(results, "v1 connect " + error));
        v1.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        v1.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

        // Every write now fails, which reaches the callback as WriteFailed.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        // A second refused command still runs and fails, so a refused write does not leave the
        // transceiver busy.
        for (int i = 0; i < 2; i++) {
            transceiver.executeCommand(new PPHShowMessageCommand(new PPHShowMessageCommandParams("hi")),
                    (response, error) -> add(results, "refused " + error));
            // The expected count is fixed before the wait, so the lambda compares against a final
            // value.
            int count = results.size() + 1;
            Js.waitFor(() -> results.size() == count, 2000);
        }

        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        transceiver.executeCommand(anyReplyCommand(), (response, error) -> add(results, "reply " + error));
        // The notification carries 0x22 and completes the pending command.
        notifyCharacteristic.setValue(new byte[] {0x22});
        transceiver.onCharacteristicChanged(gatt, notifyCharacteristic);
        // A late notification from another thread must return within a second and add no second
        // reply.
        Thread late = new Thread(() -> transceiver.onCharacteristicChanged(gatt, notifyCharacteristic));
        late.setDaemon(true);
        late.start();
        late.join(1000);
        assertFalse(late.isAlive());
        assertEquals(List.of("connect null", "v1 connect null", "refused WriteFailed", "refused WriteFailed", "reply null"), results);
    }

    @Test
    public void removePersistentDeviceInfoForgetsTheTrackerAfterTeardown() throws Exception {
        // Builds a tracker so teardown and removal have a device to act on.
        call("buildTracker", config("BLETracker", "AXTRO_FIT"));
        PPHTrackerPersistenceService persistence = new PPHTrackerPersistenceService(RuntimeEnvironment.getApplication());
        persistence.saveDevice(new PPHTrackerDevice("AXTRO3-7A02", "C4:7C:8D:00:7A:02"));

        call("teardownDevice");
        // Teardown keeps the saved device; only removePersistentDeviceInfo deletes it.
        assertEquals("C4:7C:8D:00:7A:02", persistence.queryDeviceByName("AXTRO3-7A02").getIdentifier());
        call("removePersistentDeviceInfo");
        assertNull(persistence.queryDeviceByName("AXTRO3-7A02"));
    }
}
