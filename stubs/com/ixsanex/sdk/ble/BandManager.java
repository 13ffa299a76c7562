// Device stand-in for the Ixsanex band layer (its radio protocol is not in this repository): simulated bands and scales.
package com.ixsanex.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.ixsanex.sdk.internalmodel.ActivityBandData;
import com.ixsanex.sdk.internalmodel.UserWeightData;
import com.ixsanex.sdk.listener.BluetoothChangeListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The band layer the SDK drives. It talks to simulated devices that the run adds with addBand:
 * a scan reports those of the requested kind after the scan time; a tracker answers its device
 * id, its date and its days (newest last, the last `days` of them); a scale sends its readings
 * once connected. Every answer reaches the listener on the main looper, as radio callbacks would.
 */
public class BandManager {

    public enum BAND_TYPE { JStyle, JSCALE }

    public enum BLUETOOH_STATUS { CONNECT, DISCONNECT }

    public enum DEVICE_MODE { NORMAL, SLEEP }

    public enum ACTIVITY_TYPE { STEPS, SLEEP }

    /** A simulated device: a tracker (accountID null) or a scale holding the account's user. */
    public static class Band {
        public String address;
        public int rssi;
        public String deviceId;
        public String accountID;
        public int year, month, day;
        public List<ActivityBandData> days = new ArrayList<>();
        public List<UserWeightData> readings = new ArrayList<>();
    }

    private static final BandManager instance = new BandManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Band> bands = new ArrayList<>();
    private BluetoothChangeListener listener;
    private boolean serviceStarted;
    private Band connected;
    public boolean isNormalMode;

    public static BandManager getInstance() {
        return instance;
    }

    private BandManager() {
    }

    /** The run's devices; clearBands removes them. */
    public void addBand(Band band) {
        bands.add(band);
    }

    public void clearBands() {
        bands.clear();
    }

    public void setBluetoothChangeListener(BluetoothChangeListener listener) {
        this.listener = listener;
    }

    public void scanDevices(long scanTime, long timeout, final BAND_TYPE bandType) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Set<BLEDevice> found = new HashSet<>();
                for (Band band : bands) {
                    if ((band.accountID != null) == (bandType == BAND_TYPE.JSCALE)) {
                        found.add(new BLEDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(band.address), band.rssi, band.accountID));
                    }
                }
                if (listener != null) {
                    listener.onScanResultCallback(true, found, bandType == BAND_TYPE.JSCALE);
                }
            }
        }, scanTime);
    }

    public boolean isServiceStarted() {
        return serviceStarted;
    }

    public void startBLEService(String address) {
        serviceStarted = true;
        connect(address);
    }

    public void connect(final String address) {
        connected = null;
        for (Band band : bands) {
            if (band.address.equalsIgnoreCase(address)) {
                connected = band;
            }
        }
        final Band band = connected;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onBluetoohConDisconnectChange(BLUETOOH_STATUS.CONNECT, band != null, address);
                if (band != null && band.accountID != null) {
                    for (UserWeightData reading : band.readings) {
                        if (listener != null) {
                            listener.onGetBodyMassCallback(true, reading);
                        }
                    }
                }
            }
        });
    }

    public void stopBLEService() {
        serviceStarted = false;
        connected = null;
    }

    public void getDeviceId() {
        final Band band = connected;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetDeviceIdCallback(band != null, band != null ? band.deviceId : null);
                }
            }
        });
    }

    public void getDeviceTime() {
        final Band band = connected;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetDeviceTimeCallback(band != null, band != null ? band.year : 0, band != null ? band.month : 0, band != null ? band.day : 0);
                }
            }
        });
    }

    public void getSteps(final int days, int startDay) {
        final Band band = connected;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                ArrayList<ActivityBandData> result = new ArrayList<>();
                if (band != null) {
                    result.addAll(band.days.subList(Math.max(0, band.days.size() - days), band.days.size()));
                }
                listener.onStepsCallback(result, band != null);
            }
        });
    }

    public void setVerifyCode(String password, String randomNum) {
    }

    public void setTimeOffset(int seconds) {
    }

    public void enableDisconnect() {
    }
}
