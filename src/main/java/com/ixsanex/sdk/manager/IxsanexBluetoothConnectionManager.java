/*
 * Runs one Bluetooth sync at a time with either a step tracker or a scale, and reports the outcome
 * once through the caller's BluetoothCallback. syncTracker or syncScale stores the request and
 * registers this object as BandManager's listener. It then asks the Ixsanex app's remote service
 * to free the device and starts a scan, after which BandManager's callbacks drive the rest. A
 * tracker goes connect, device ID check, device time, then steps; a scale streams weight readings
 * until they stop or it disconnects. currentBandType is the busy flag: it is set when a sync
 * starts and cleared only by doCallbackSuccess or doCallbackFailed, which also cancel both timers
 * and hand the device back.
 */
package com.ixsanex.sdk.manager;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.ixsanex.ixsanex.IIxsanexService;
import com.ixsanex.ixsanex.IIxsanexServiceCallback;
import com.ixsanex.sdk.IxsanexManager;
import com.ixsanex.sdk.ble.BLEDevice;
import com.ixsanex.sdk.ble.BandManager;
import com.ixsanex.sdk.ble.BluetoothHelper;
import com.ixsanex.sdk.internalcallback.BluetoothCallback;
import com.ixsanex.sdk.internalmodel.ActivityBandData;
import com.ixsanex.sdk.internalmodel.AlarmItem;
import com.ixsanex.sdk.internalmodel.UserWeightData;
import com.ixsanex.sdk.listener.BluetoothChangeListener;
import com.ixsanex.sdk.model.ErrorInfo;
import com.ixsanex.sdk.utils.IxsanexPreferencesManager;
import com.ixsanex.sdk.utils.DeveloperSettingsHelper;
import com.ixsanex.sdk.utils.GeneralUtil;
import com.ixsanex.sdk.utils.GsonHelper;
import com.ixsanex.sdk.utils.Logger;
import com.ixsanex.sdk.utils.TrackerTimeHelper;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class IxsanexBluetoothConnectionManager implements BluetoothChangeListener {

    private static Logger logger = Logger.getInstance();

    /**
     * Built eagerly and shared by all callers; since all sync state lives in the fields below,
     * only one caller can be served at a time.
     */
    private static final IxsanexBluetoothConnectionManager ourInstance = new IxsanexBluetoothConnectionManager();

    public static IxsanexBluetoothConnectionManager getInstance() {
        return ourInstance;
    }

    /**
     * Callback of the sync in progress; it is set when a sync starts and nulled right after its
     * one report, so any later result is dropped.
     */
    private BluetoothCallback bluetoothCallback;

    /**
     * Used only to pick this account's scale out of the scan results.
     */
    private String accountID;
    /**
     * For a tracker, compared case-insensitively with the ID the device reports; for a scale,
     * stamped on each reading.
     */
    private String deviceID;
    private BandManager.BAND_TYPE currentBandType;
    /**
     * Combined with each reading's weight to compute the value stored as metabolism.
     */
    private Integer height;
    /**
     * Sent with the device's random number to setVerifyCode.
     */
    private String password;
    private String productCode;

    /**
     * Runs the whole-sync watchdog on the main thread; both terminal methods clear it.
     */
    private Handler handlerSync;
    /**
     * Runs the 1 s quiet-period timer that ends a scale sync; created once and reused across
     * readings.
     */
    private Handler handlerWeight;

    private ServiceConnection serviceConnection;
    private IIxsanexService ixsanexService;
    private IIxsanexServiceCallback mCallback;

    /**
     * Scale readings to report: starts from the stored history when one exists, new readings are
     * appended, and the whole list is saved and reported.
     */
    private List<UserWeightData> userWeightDatas = new ArrayList<>();

    /**
     * Number of days of steps asked from the tracker. It starts at 30 and is recomputed only when
     * a last sync date exists and the developer settings ask for server sync; otherwise it keeps
     * its previous value.
     */
    private int days = 30;

    private IxsanexBluetoothConnectionManager() {

    }

    /**
     * Begins a tracker sync unless one is already running. The scan gets the configured timeout
     * times 150, and the watchdog fires after the timeout times 1000 ms; with a timeout of 60,
     * scanDevices gets 9000 and the watchdog fires at 60000 ms, which is 60 s.
     */
    public void syncTracker(BandManager.BAND_TYPE bandType, String deviceID, BluetoothCallback bluetoothCallback) {

        if (currentBandType == null) {
            this.bluetoothCallback = bluetoothCallback;
            currentBandType = bandType;
            this.deviceID = deviceID;
            BandManager.getInstance().setBluetoothChangeListener(this);

            Double timeout = DeveloperSettingsHelper.getInstance().getDeveloperSettings().getTrackerSettings().getSyncTimeout();
            requestPauseIxsanexConnectedTracker(timeout.longValue() * 150, bandType);

            // Only with a recorded last sync date and server sync turned on does the step window
            // become the number of days since that date.
            if (IxsanexPreferencesManager.getInstance().getLastSyncDate() > 0 && DeveloperSettingsHelper.getInstance().getDeveloperSettings().getTrackerSettings().getNeedToSyncWithServer()) {
                days = (int) GeneralUtil.getDaysBetweenDate(IxsanexPreferencesManager.getInstance().getLastSyncDate());
            }
            handlerSync = new Handler(Looper.getMainLooper());
            // Watchdog for the whole sync, cancelled when the sync reports its result.
            handlerSync.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doCallbackFailed(991, "syncing timeout");
                }
            }, timeout.longValue() * 1000);

        } else {
            // The running sync is left untouched; only the new caller is told to retry.
            bluetoothCallback.onFailed(new ErrorInfo(String.valueOf(991), "Still scanning, Please try it later!"));
        }
    }

    /**
     * Begins a scale sync unless one is already running, with the same scan and watchdog timings
     * as syncTracker. Before scanning it sets BandManager's isNormalMode flag and loads the stored
     * weight history, so the final report holds old and new readings together.
     */
    public void syncScale(BandManager.BAND_TYPE bandType, String deviceID, String password, Integer height, String productCode, String accountID, BluetoothCallback bluetoothCallback) {

        if (currentBandType == null) {
            BandManager.getInstance().isNormalMode = true;
            this.bluetoothCallback = bluetoothCallback;
            currentBandType = bandType;
            this.deviceID = deviceID;
            this.password = password;
            this.height = height;
            this.productCode = productCode;
            this.accountID = accountID;

            BandManager.getInstance().setBluetoothChangeListener(this);

            Double timeout = DeveloperSettingsHelper.getInstance().getDeveloperSettings().getScaleSettings().getSyncTimeout();
            long scanTimeout = timeout.longValue() * 150;

            // Without stored history the list keeps whatever it already held, which is the empty
            // list on first use.
            String weightString = IxsanexPreferencesManager.getInstance().getWeightHistoryData();
            if (weightString != null) {
                Type type = new TypeToken<ArrayList<UserWeightData>>() {
                }.getType();
                userWeightDatas = GsonHelper.getInstance().parseJSONString(weightString, type);
            }

            requestPauseIxsanexConnectedTracker(scanTimeout, bandType);

            handlerSync = new Handler(Looper.getMainLooper());
            // Same watchdog as the tracker path: if no reading, disconnect or error ends the sync
            // in time, it fails with 991.
            handlerSync.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doCallbackFailed(991, "syncing timeout");
                }
            }, timeout.longValue() * 1000);

        } else {
            bluetoothCallback.onFailed(new ErrorInfo(String.valueOf(991), "Still scanning, Please try it later!"));
        }
    }

    /**
     * Asks the Ixsanex app's remote service to release its own connection before scanning. If no
     * service can be bound, scanning starts at once. If binding succeeds, the scan waits for
     * onPausedNotificationCallback.
     */
    public void requestPauseIxsanexConnectedTracker(final long scanTimeout, final BandManager.BAND_TYPE bandType) {

        logger.info("IxsanexModule", "requestPauseIxsanexConnectedTracker");

        // Must be built before binding, because processIxsanexPausingRequest hands this callback to
        // the service as soon as it connects.
        mCallback = new IIxsanexServiceCallback.Stub() {
            @Override
            public void onPausedNotificationCallback(int result) throws RemoteException {
                logger.info("IxsanexModule", "onPausedNotificationCallback " + result);
                // 0 means the Ixsanex app released the device, and scanning then starts with
                // scanTimeout as both scanDevices arguments. Any other value ends the sync with
                // 991.
                if (result == 0) {
                    logger.info("IxsanexModule", "onPausedNotificationCallback Scan" + result);
                    BandManager.getInstance().scanDevices(scanTimeout, scanTimeout, bandType);
                } else {
                    doCallbackFailed(991, "Error while stopping ixsanex bluetooth! Please try again later!");
                }
            }
        };

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                logger.info("IxsanexModule", "requestPauseIxsanexConnectedTracker ixsanex service onServiceConnected");
                // Kept so resumeIxsanexDevices can give the device back later;
                // onServiceDisconnected nulls it, which turns that call into a no-op.
                ixsanexService = IIxsanexService.Stub.asInterface(iBinder);
                processIxsanexPausingRequest();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                ixsanexService = null;
                logger.info("IxsanexModule", "requestPauseIxsanexConnectedTracker ixsanex service onServiceDisconnected");
            }
        };

        Intent intent = new Intent();
        intent.setPackage("com.ixsanex.ixsanex");
        intent.setAction("com.ixsanex.ixsanex.RemoteService");
        // False when no service matches this package and action, e.g. when the Ixsanex app is
        // absent.
        boolean ret = IxsanexManager.getInstance().getApplication().bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);

        // With no remote service to wait for, the scan starts at once and
        // onPausedNotificationCallback never takes part.
        if (!ret) {
            logger.info("IxsanexModule", "requestPauseIxsanexConnectedTracker ixsanex service not found");
            //start bluetooth scan
            BandManager.getInstance().scanDevices(scanTimeout, scanTimeout, bandType);

        } else {
            logger.info("IxsanexModule", "requestPauseIxsanexConnectedTracker ixsanex service found");
        }
    }

    /**
     * Gives the connection back to the Ixsanex app and unbinds. It does nothing when the service
     * never connected. Exceptions are only logged, so teardown always continues.
     */
    public void resumeIxsanexDevices() {
        logger.info("IxsanexModule", "resumeIxsanexDevices");
        if (ixsanexService != null) {
            try {
                ixsanexService.resumeNotification();
                if (serviceConnection != null) {
                    IxsanexManager.getInstance().getApplication().unbindService(serviceConnection);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("IxsanexModule", "resumeIxsanexDevices exception");
            }
        }
    }

    /**
     * Runs from onServiceConnected. A remote failure fails the sync, and that path also calls
     * resumeIxsanexDevices.
     */
    private void processIxsanexPausingRequest() {
        logger.info("IxsanexModule", "processIxsanexPausingRequest");

        try {
            ixsanexService.pauseNotification(mCallback);
        } catch (Exception e) {
            logger.info("IxsanexModule", "pauseIxsanexConnectedTracker exception");
            //stop bluetooth scanning
            doCallbackFailed(991, "Error while stopping ixsanex bluetooth! Please try again later!");
        }
    }

    /**
     * Resumes the Ixsanex app before reporting. Nulling the callback guarantees at most one terminal
     * report per sync. Clearing currentBandType last makes the manager accept a new sync.
     */
    private void doCallbackSuccess(List<ActivityBandData> activityBandDataList, List<UserWeightData> bodyMassData) {
        if (handlerSync != null) {
            handlerSync.removeCallbacksAndMessages(null);
        }
        if (handlerWeight != null) {
            handlerWeight.removeCallbacksAndMessages(null);
        }
        resumeIxsanexDevices();
        if (bluetoothCallback != null) {
            bluetoothCallback.onSuccess(activityBandDataList, bodyMassData);
            bluetoothCallback = null;
        }
        BandManager.getInstance().stopBLEService();
        BandManager.getInstance().setBluetoothChangeListener(null);
        currentBandType = null;
    }

    /**
     * Same teardown as doCallbackSuccess, but it reports an ErrorInfo carrying the code as a
     * string. Cancelling both handlers first keeps the watchdog or the weight timer from firing a
     * second report. If a report has already gone out, a call here only repeats the teardown.
     */
    private void doCallbackFailed(Integer errorCode, String message) {
        if (handlerSync != null) {
            handlerSync.removeCallbacksAndMessages(null);
        }
        if (handlerWeight != null) {
            handlerWeight.removeCallbacksAndMessages(null);
        }
        resumeIxsanexDevices();
        if (bluetoothCallback != null) {
            bluetoothCallback.onFailed(new ErrorInfo(String.valueOf(errorCode), message));
            bluetoothCallback = null;
        }

        BandManager.getInstance().stopBLEService();
        BandManager.getInstance().setBluetoothChangeListener(null);
        currentBandType = null;
    }

    //====================
    // bluetooth callback
    //====================

    @Override
    public void onConnectUserCallback(boolean success) {

    }

    @Override
    public void onBluetoohOnOffChange(boolean on) {

    }

    @Override
    public void onBluetoohConDisconnectChange(BandManager.BLUETOOH_STATUS status, boolean success, String address) {
        // Only a successful connect to a non-scale device moves the tracker flow forward, by
        // asking for its device ID; a scale's readings arrive through onGetBodyMassCallback
        // instead.
        if (status == BandManager.BLUETOOH_STATUS.CONNECT) {
            if (success) {
                if (currentBandType != null) {
                    if (!currentBandType.equals(BandManager.BAND_TYPE.JSCALE)){
                        BandManager.getInstance().getDeviceId();
                    }
                }
            }
        } else if (status == BandManager.BLUETOOH_STATUS.DISCONNECT) {
            // A scale disconnect ends the sync at once, without waiting for the 1 s quiet timer.
            // The size check counts loaded history as well as new readings.
            if (currentBandType != null && currentBandType.equals(BandManager.BAND_TYPE.JSCALE)) {
                logger.info("IxsanexModule.log", "Scale Disconnected data "+userWeightDatas.size());

                if (userWeightDatas.size() > 0) {
                    IxsanexPreferencesManager.getInstance().setWeightHistoryData(GsonHelper.getInstance().parseToJSONString(userWeightDatas));
                    doCallbackSuccess(null, userWeightDatas);
                } else {
                    doCallbackFailed(887, "Disconnected by Scale");
                }

            } else {
                // Any tracker disconnect before the steps report ends the sync with 887.
                doCallbackFailed(887, "Disconnected by Tracker");
            }
        }
    }

    @Override
    public void onGetDeviceIdCallback(boolean success, String deviceID) {

        logger.info("IxsanexModule", "onGetDeviceIdCallback " + deviceID);

        // A matching ID leads to reading the device time; a different tracker ends the sync with
        // 997, and a failed read ends it with 996.
        if (success) {
            if (deviceID.equalsIgnoreCase(this.deviceID)) {
                BandManager.getInstance().getDeviceTime();
            } else {
                //disconnect
                doCallbackFailed(997, "Tracker not matches, Please try again later!");
            }
        } else {
            //disconnect
            doCallbackFailed(996, "Failed To connect to steps tracker! Please try again later");
        }
    }

    @Override
    public void onScanResultCallback(boolean success, Set<BLEDevice> bleDevices, boolean isScaleMode) {
        // Scan failure maps to 992. An empty result, no running sync or no suitable device maps to
        // 993. The scale path picks the device registered to accountID and the tracker path picks
        // the nearest one. The chosen address goes to connect when the BLE service already runs;
        // otherwise the service is started with it.
        if (success) {
            if (bleDevices.size() > 0) {
                if (currentBandType != null) {
                    BLEDevice device;

                    if (currentBandType.equals(BandManager.BAND_TYPE.JSCALE)) {
                        device = BluetoothHelper.getInstance().getUserScaleDevice(bleDevices, accountID);
                    } else {
                        device = BluetoothHelper.getInstance().getNearestDevice(bleDevices);
                    }

                    if (device != null) {
                        if (BandManager.getInstance().isServiceStarted()) {
                            BandManager.getInstance().connect(device.getDevice().getAddress());
                        } else {
                            BandManager.getInstance().startBLEService(device.getDevice().getAddress());
                        }
                    } else {
                        doCallbackFailed(993, "No devices found");
                    }
                } else {
                    doCallbackFailed(993, "No devices found");
                }
            } else {
                doCallbackFailed(993, "No devices found");
            }
        } else {
            doCallbackFailed(992, "Scan failed, please try again");
        }
    }

    @Override
    public void onGetRandomNumCallback(boolean success, String randomNum) {
        // Waits 1 s on the calling thread before answering the device's random number with
        // setVerifyCode and the stored password.
        if (success) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            BandManager.getInstance().setVerifyCode(password, randomNum);
        } else {
            doCallbackFailed(991, "Get Random Number Failed!");
        }
    }

    @Override
    public void onSetUserInfoCallback(boolean success) {

    }

    @Override
    public void onSetGoalsCallback(boolean success) {

    }

    @Override
    public void onSetUserProfileCallback(boolean success) {
        // Sends the whole seconds elapsed since the fixed moment set on startDate, as an int; for
        // example, exactly one day after that moment it sends 86400. The 300 ms pause happens on
        // the calling thread before setTimeOffset.
        if (success) {
            Calendar startDate = Calendar.getInstance();
            startDate.set(2010, 0, 1, 0, 0, 0);
            Calendar calendarCurrent = Calendar.getInstance();
            Long diff = Math.abs(calendarCurrent.getTimeInMillis() - startDate.getTimeInMillis());
            int diffSeconds = (int) (diff / 1000);

            try {
                Thread.sleep(300);
            } catch (Exception e) {
            }
            BandManager.getInstance().setTimeOffset(diffSeconds);
        } else {
            doCallbackFailed(991, "Set user profile failed");
        }
    }

    @Override
    public void onSetTimeOffsetCallback(boolean success) {
        // Success needs no action here; on failure the device is only told to allow disconnection,
        // and the sync is not ended by this method.
        if (!success) {
            BandManager.getInstance().enableDisconnect();
        }
    }

    @Override
    public void onSetDeviceModeCallback(BandManager.DEVICE_MODE deviceMode, boolean success) {

    }

    @Override
    public void onSetNotificationCallback(boolean success) {

    }

    @Override
    public void onSetAlarmCallback(boolean success) {

    }

    @Override
    public void onGetAlarmCallback(List<AlarmItem> alarms, boolean success) {

    }

    @Override
    public void onGetUserDataCallback(boolean success, ArrayList<String> userData) {

    }

    @Override
    public void onGetVersionCallback(boolean success, String version, String hardwareVersion) {

    }

    @Override
    public void onGetPasswordCallback(boolean success, String password) {

    }

    @Override
    public void onStepsCallback(ArrayList<ActivityBandData> activityBandDataList, boolean success) {
        // A tracker sync ends here: the steps list is reported with no weight data.
        if (success) {
            doCallbackSuccess(activityBandDataList, null);

        } else {
            doCallbackFailed(991, "Get steps failed! Please try again later!");
        }
    }

    @Override
    public void onGetDeviceTimeCallback(boolean success, int year, int month, int day) {
        // The tracker's date is stored in TrackerTimeHelper before steps are requested for days
        // days, with 0 as the second argument.
        if (success) {
            TrackerTimeHelper.getInstance().setDay(day);
            TrackerTimeHelper.getInstance().setMonth(month);
            TrackerTimeHelper.getInstance().setYear(year);

            BandManager.getInstance().getSteps(days, 0);
        } else {
            doCallbackFailed(886, "Failed to get time from tracker! Please try again Later!");
        }
    }

    @Override
    public void onGetWeightCallback(boolean success, UserWeightData userWeightData) {

    }

    @Override
    public void onActivityFinishCallback(BandManager.ACTIVITY_TYPE activityType, boolean success) {

    }

    @Override
    public void onGetDeviceBatteryStatusCallback(boolean success, int percentage) {

    }

    @Override
    public void onClearActivityDataCallback(boolean success) {

    }

    /**
     * A failed reading is skipped. Each good reading is appended and the 1 s timer restarts. The
     * sync ends only after 1 s with no new reading; then all collected readings are saved and
     * reported.
     */
    @Override
    public void onGetBodyMassCallback(boolean success, UserWeightData userWeightData) {
        if (!success) {
            return;
        }
        UserWeightData bodyMass = new UserWeightData();
        // The metabolism field receives GeneralUtil.getBMI of this weight and the height given to
        // syncScale.
        bodyMass.setMetabolism(GeneralUtil.getBMI(userWeightData.getWeight(), height));
        bodyMass.setBodyFat(userWeightData.getBodyFat());
        bodyMass.setBodyWater(userWeightData.getBodyWater());
        bodyMass.setBoneMass(userWeightData.getBoneWeight());
        bodyMass.setMuscleMass(userWeightData.getMuscleMass());
        bodyMass.setDeviceUniqueID(deviceID);
        bodyMass.setProductCode(productCode);
        bodyMass.setWeight(userWeightData.getWeight());
        bodyMass.setWeightUnit(userWeightData.getWeightUnit());
        // The timestamp must be a numeric millisecond string; otherwise Long.parseLong throws
        // before the reading is added.
        bodyMass.setDate(GeneralUtil.convertDateFormatPhysicalHistory(new Date(Long.parseLong(userWeightData.getTimestamp()))));

        userWeightDatas.add(bodyMass);

        if (handlerWeight == null) {
            handlerWeight = new Handler(Looper.getMainLooper());
        }
        // Dropping the pending runnable restarts the quiet period; for example, readings at 0 ms
        // and 600 ms end the sync at 1600 ms.
        handlerWeight.removeCallbacksAndMessages(null);
        handlerWeight.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The BLE service is stopped first, and then the whole list is saved and reported.
                BandManager.getInstance().stopBLEService();
                if (userWeightDatas.size() > 0) {
                    IxsanexPreferencesManager.getInstance().setWeightHistoryData(GsonHelper.getInstance().parseToJSONString(userWeightDatas));
                    doCallbackSuccess(null, userWeightDatas);
                } else {
                    doCallbackFailed(887, "Disconnected by Scale");
                }
            }
        }, 1000);
    }
    @Override
    public void onSleepDataCallback(ArrayList<String> sleepData, boolean success) {

    }
}
