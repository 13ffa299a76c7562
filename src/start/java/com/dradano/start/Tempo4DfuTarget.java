// The Tempo4 in DFU mode (a device): advertises as "Dfu1963e" once the tracker accepted the DFU
// command and plays a Nordic Secure DFU target for the DFU library (ota/Tempo4OTA through
// Tempo4DfuService): control point select/create/PRN/checksum/execute, the packet characteristic,
// CRC32 and offsets of what it really received; after the last object it restarts (disconnects).
// It also plays Android's part of starting the declared DFU service, which Robolectric only records.
package com.dradano.start;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jallelin.pph.tracker.ota.Tempo4DfuService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

public class Tempo4DfuTarget {
    static final UUID SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    static final UUID CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    static final UUID PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    static final int COMMAND_MAX = 256;
    static final int DATA_MAX = 4096;

    final String name;
    public final String address;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService host = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService binder = Executors.newSingleThreadExecutor();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic controlPoint;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final CRC32 commandCrc = new CRC32();
    private final CRC32 dataCrc = new CRC32();
    private long dataOffset;
    private int objectType;
    private int prn;
    private int packets;
    private Future<?> restart;
    /** The firmware image and init packet as received (for the run's output and the tests). */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public volatile byte[] initPacket;
    public volatile boolean restarted;
    /** The DFU service start that the app asked Android for. */
    public volatile Intent serviceIntent;

    Tempo4DfuTarget(String name, String address) {
        this.name = name;
        this.address = address;
    }

    Tempo4DfuTarget start() {
        BluetoothDevice device = Tempo4Device.adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        Tempo4Device.advertise(device, name, SERVICE);
        host.scheduleWithFixedDelay(this::startRequestedService, 100, 100, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Android starts a service that the app asked for; Robolectric records the request only. */
    private void startRequestedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).peekNextStartedService();
        if (intent == null || intent.getComponent() == null
                || !Tempo4DfuService.class.getName().equals(intent.getComponent().getClassName())) {
            return;
        }
        shadowOf(app).getNextStartedService();
        serviceIntent = intent;
        new Handler(Looper.getMainLooper()).post(() ->
                Robolectric.buildService(Tempo4DfuService.class, intent).create().startCommand(0, 1));
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(Tempo4Device.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(controlPoint);
        service.addCharacteristic(packet);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(controlPoint);
        shadowOf(newGatt).setGattCallback(new AndroidDelivery(shadowOf(newGatt).getGattCallback()));
        radio.execute(() -> {
            Tempo4Device.pause(20);
            shadowOf(newGatt).notifyConnection(address);
        });
    }

    /**
     * Android delivers every GATT callback later, on its Bluetooth thread; Robolectric calls it at
     * once inside the request (before the DFU library starts waiting for it). This delivers them as
     * Android does, in order, with the characteristic value of the moment of the event; a written
     * value reaches the target when its write completes.
     */
    private final class AndroidDelivery extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        AndroidDelivery(BluetoothGattCallback app) {
            this.app = app;
        }

        private void later(Runnable callback) {
            binder.execute(() -> {
                Tempo4Device.pause(1);
                callback.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            later(() -> app.onCharacteristicWrite(g, c, status));
            holdRestart();
            radio.execute(() -> {
                if (CONTROL_POINT.equals(c.getUuid())) {
                    control(value);
                } else {
                    packet(value);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue().clone();
            later(() -> {
                c.setValue(value);
                app.onCharacteristicChanged(g, c);
            });
        }
    }

    /** A control point request; the response is notified on the control point. */
    private void control(byte[] request) {
        int op = request[0] & 0xFF;
        switch (op) {
            case 0x06: // select: max object size, offset and CRC32 so far
                objectType = request[1];
                respond(op, objectType == 1 ? COMMAND_MAX : DATA_MAX,
                        objectType == 1 ? command.size() : dataOffset,
                        objectType == 1 ? commandCrc.getValue() : dataCrc.getValue());
                break;
            case 0x01: // create an object of the type; receipts count from its first packet
                objectType = request[1];
                packets = 0;
                if (objectType == 1) {
                    command.reset();
                    commandCrc.reset();
                }
                respond(op);
                break;
            case 0x02: // packet receipt notifications every n packets
                prn = (request[1] & 0xFF) | (request[2] & 0xFF) << 8;
                packets = 0;
                respond(op);
                break;
            case 0x03: // checksum: offset and CRC32 of the current type's stream
                respond(op, objectType == 1 ? command.size() : dataOffset,
                        objectType == 1 ? commandCrc.getValue() : dataCrc.getValue());
                break;
            case 0x04: // execute the current object
                if (objectType == 1) {
                    initPacket = command.toByteArray();
                } else {
                    // unless another object follows, the new firmware starts and the link drops
                    synchronized (this) {
                        restart = host.schedule(() -> radio.execute(() -> {
                            restarted = true;
                            shadowOf(gatt).notifyDisconnection(address);
                        }), 500, TimeUnit.MILLISECONDS);
                    }
                }
                respond(op);
                break;
            default: // op code not supported
                controlPoint.setValue(new byte[] {0x60, (byte) op, 0x02});
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, controlPoint);
                break;
        }
    }

    /** A new write: the client goes on, so the target does not restart yet. */
    private synchronized void holdRestart() {
        if (restart != null) {
            restart.cancel(false);
            restart = null;
        }
    }

    private void packet(byte[] data) {
        if (objectType == 1) {
            command.write(data, 0, data.length);
            commandCrc.update(data);
        } else {
            firmware.write(data, 0, data.length);
            dataCrc.update(data);
            dataOffset += data.length;
            packets++;
            if (prn > 0 && packets % prn == 0) {
                respond(0x03, dataOffset, dataCrc.getValue());
            }
        }
    }

    /** [60, op, 01 success, values as 4-byte little-endian]. */
    private void respond(int op, long... values) {
        byte[] response = new byte[3 + 4 * values.length];
        response[0] = 0x60;
        response[1] = (byte) op;
        response[2] = 0x01;
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < 4; b++) {
                response[3 + 4 * i + b] = (byte) (values[i] >> (8 * b));
            }
        }
        Tempo4Device.pause(2);
        controlPoint.setValue(response);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onCharacteristicChanged(gatt, controlPoint);
    }

    void stop() {
        host.shutdownNow();
        radio.shutdownNow();
        binder.shutdownNow();
    }
}
