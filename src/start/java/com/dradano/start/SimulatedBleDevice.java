// A simulated BLE tracker (a device: there is none here), reached through Robolectric's Bluetooth
// shadows. It advertises a name and a service UUID to every active LE scan that its filters let
// through, accepts GATT connections, offers its characteristics, and answers each written frame
// through respond(), whose frames arrive as notifications. Subclasses hold one tracker type's
// protocol and the data the run gives it.
package com.dradano.start;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public abstract class SimulatedBleDevice {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final List<SimulatedBleDevice> all = new ArrayList<>();
    private static long lastAdvertised;

    public final String name;
    public final String address;
    public final UUID advertisedService;
    public int rssi = -60;
    public boolean advertising = true;
    /** Frames written to the device, for the printed output and tests. */
    public final List<byte[]> received = new ArrayList<>();
    protected final BluetoothGattService service;
    protected final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private long replyDelayMs = 20;

    protected SimulatedBleDevice(String name, String address, String advertisedService, UUID serviceUuid) {
        this.name = name;
        this.address = address;
        this.advertisedService = advertisedService == null || advertisedService.isEmpty() ? serviceUuid
                : UUID.fromString(advertisedService);
        this.service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        this.device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        all.add(this);
    }

    /** Turns Bluetooth on and lets every simulated device advertise on each tick of the run. */
    public static BluetoothAdapter adapter() {
        Context context = ApplicationProvider.getApplicationContext();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Delivers an advertisement of each advertising device to every active scan it matches. */
    public static void advertiseAll() {
        if (all.isEmpty() || System.currentTimeMillis() - lastAdvertised < 100) {
            return;
        }
        lastAdvertised = System.currentTimeMillis();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            for (SimulatedBleDevice simulated : new ArrayList<>(all)) {
                if (!simulated.advertising) {
                    continue;
                }
                ScanResult result = simulated.scanResult();
                boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters() == null ? List.<ScanFilter>of() : scan.scanFilters()) {
                    matches |= filter.matches(result);
                }
                if (matches && scan.scanCallback() != null) {
                    scan.scanCallback().onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    }

    /** Removes every simulated device (between runs and tests). */
    public static void reset() {
        for (SimulatedBleDevice simulated : all) {
            simulated.advertising = false;
        }
        all.clear();
    }

    private ScanResult scanResult() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(advertisedService.getLeastSignificantBits()).putLong(advertisedService.getMostSignificantBits());
        record.write(17);
        record.write(0x07);
        record.write(uuid.array(), 0, 16);
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    /** Adds a characteristic with the given properties (and a CCCD when it notifies). */
    protected BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        shadow.setGattCallback(new Link());
        onConnected();
        main.postDelayed(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED), replyDelayMs);
    }

    /** Called when the app connects; a device sets its readable values here. */
    protected void onConnected() {
    }

    /** The status a write of the frame gets (a device refusing it answers an error). */
    protected int writeStatus(BluetoothGattCharacteristic characteristic, byte[] frame) {
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** The frames that answer a frame written to the characteristic, each sent as a notification. */
    protected abstract List<Reply> respond(BluetoothGattCharacteristic characteristic, byte[] frame);

    /** A notification to send on a characteristic. */
    protected static class Reply {
        final BluetoothGattCharacteristic characteristic;
        final byte[] frame;

        public Reply(BluetoothGattCharacteristic characteristic, byte[] frame) {
            this.characteristic = characteristic;
            this.frame = frame;
        }
    }

    /** Sends a notification now (for frames a device sends on its own). */
    protected void notifyApp(BluetoothGattCharacteristic characteristic, byte[] frame) {
        main.postDelayed(() -> {
            characteristic.setValue(frame);
            app.onCharacteristicChanged(gatt, characteristic);
        }, replyDelayMs);
    }

    /** Forwards the shadow's callbacks to the app and answers each write. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.postDelayed(() -> app.onServicesDiscovered(g, status), replyDelayMs);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.postDelayed(() -> app.onDescriptorWrite(g, descriptor, status), replyDelayMs);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            main.postDelayed(() -> app.onCharacteristicRead(g, characteristic, status), replyDelayMs);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            received.add(frame);
            int answer = status == BluetoothGatt.GATT_SUCCESS ? writeStatus(characteristic, frame) : status;
            main.postDelayed(() -> {
                app.onCharacteristicWrite(g, characteristic, answer);
                long delay = 0;
                for (Reply reply : respond(characteristic, frame)) {
                    delay += replyDelayMs;
                    main.postDelayed(() -> {
                        reply.characteristic.setValue(reply.frame);
                        app.onCharacteristicChanged(g, reply.characteristic);
                    }, delay);
                }
            }, replyDelayMs);
        }
    }
}
