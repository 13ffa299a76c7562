// Stand-in for the Realsil (Realtek) OTA SDK (not served; a device: it plays the OTA target).
package com.realsil.sdk.dfu.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.model.Throughput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The OTA target behind the adapter: init (256) -> initialize -> 258 -> connectDevice -> prepared
 * (1024) or connect failed (2049) -> startOtaProcess: the image file is read and sent in packets,
 * progress is reported as it goes, then the image is active (process state 258). Callbacks come on
 * the adapter's own thread, in order.
 */
public class DfuAdapter {
    private static final int STATE_INIT = 256;
    private static final int STATE_INIT_OK = 258;
    private static final int STATE_PREPARED = 1024;
    private static final int STATE_CONNECT_FAILED = 2049;
    private static final int PROCESS_STARTED = 514;
    private static final int PROCESS_START_DFU = 521;
    private static final int PROCESS_IMAGE_ACTIVE_SUCCESS = 258;
    private static final int ERROR_TYPE_OTA = 1;
    private static final int ERROR_CODE_FILE = 4097;
    /** Bytes per packet: a default BLE write. */
    private static final int PACKET_SIZE = 20;

    /** The callbacks of an update, overridden by the caller. */
    public abstract static class DfuHelperCallback {
        public void onStateChanged(int state) {
        }

        public void onError(int type, int code) {
        }

        public void onProcessStateChanged(int state, Throughput throughput) {
        }

        public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
        }
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "DfuAdapter");
        thread.setDaemon(true);
        return thread;
    });
    private volatile int state = STATE_INIT;
    private volatile DfuHelperCallback callback;
    private volatile OtaDeviceInfo otaDeviceInfo;
    private volatile boolean aborted;

    protected DfuAdapter(Context context) {
    }

    public int getState() {
        return state;
    }

    public boolean initialize(DfuHelperCallback helperCallback) {
        if (state != STATE_INIT || helperCallback == null) return false;
        callback = helperCallback;
        aborted = false;
        changeState(STATE_INIT_OK);
        return true;
    }

    public boolean connectDevice(String address) {
        if (state != STATE_INIT_OK || address == null) return false;
        // Only the address format is checked here and no link is opened, so any well-formed
        // address reaches the prepared state; the real adapter connects to the device over
        // Bluetooth before reporting it prepared.
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            otaDeviceInfo = new OtaDeviceInfo(0);
            changeState(STATE_PREPARED);
        } else {
            changeState(STATE_CONNECT_FAILED);
        }
        return true;
    }

    public OtaModeInfo getPriorityWorkMode(int workMode) {
        return new OtaModeInfo(workMode);
    }

    public OtaDeviceInfo getOtaDeviceInfo() {
        return otaDeviceInfo;
    }

    public boolean startOtaProcess(DfuConfig config) {
        if (state != STATE_PREPARED) return false;
        worker.execute(() -> sendImage(config));
        return true;
    }

    public void abort() {
        aborted = true;
    }

    public void close() {
        callback = null;
        otaDeviceInfo = null;
        state = STATE_INIT;
    }

    private void changeState(int newState) {
        state = newState;
        DfuHelperCallback cb = callback;
        worker.execute(() -> {
            if (cb != null && !aborted) cb.onStateChanged(newState);
        });
    }

    private void sendImage(DfuConfig config) {
        DfuHelperCallback cb = callback;
        if (cb == null || aborted) return;
        File image = new File(config.getFilePath() == null ? "" : config.getFilePath());
        RtkCore.log("OTA image " + image + " to " + config.getAddress());
        if (!image.isFile() || image.length() == 0) {
            cb.onError(ERROR_TYPE_OTA, ERROR_CODE_FILE);
            return;
        }
        long size = image.length();
        long sent = 0;
        long startedAt = System.currentTimeMillis();
        cb.onProcessStateChanged(PROCESS_STARTED, null);
        cb.onProcessStateChanged(PROCESS_START_DFU, null);
        byte[] packet = new byte[PACKET_SIZE];
        try (InputStream in = new FileInputStream(image)) {
            int n;
            // Each packet is only read from the file and counted toward progress; nothing is
            // written to a device, whereas the real adapter transfers the image to the target over
            // Bluetooth.
            while ((n = in.read(packet)) > 0) {
                if (aborted) return;
                sent += n;
                cb.onProgressChanged(new DfuProgressInfo(sent, size));
            }
        } catch (IOException e) {
            cb.onError(ERROR_TYPE_OTA, ERROR_CODE_FILE);
            return;
        }
        if (aborted) return;
        cb.onProcessStateChanged(PROCESS_IMAGE_ACTIVE_SUCCESS, new Throughput(sent, System.currentTimeMillis() - startedAt));
    }
}
