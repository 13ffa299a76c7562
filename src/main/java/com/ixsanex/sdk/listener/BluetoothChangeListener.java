/*
 * Every request result arrives as a success flag plus its data, but argument order varies: most
 * methods put the flag first, while the steps, alarm, sleep, device-mode and activity-finish
 * callbacks put it last. The interface has no default methods, so an implementer must write all of
 * them, even if empty.
 */
package com.ixsanex.sdk.listener;

import com.ixsanex.sdk.ble.BLEDevice;
import com.ixsanex.sdk.ble.BandManager;
import com.ixsanex.sdk.internalmodel.ActivityBandData;
import com.ixsanex.sdk.internalmodel.AlarmItem;
import com.ixsanex.sdk.internalmodel.UserWeightData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * What BandManager reports back: connection changes, scan results and the answer to each request
 * made to a band or scale.
 */
public interface BluetoothChangeListener {
    void onConnectUserCallback(boolean success);

    void onBluetoohOnOffChange(boolean on);

    /**
     * The address says which device changed, since several may be known.
     */
    void onBluetoohConDisconnectChange(BandManager.BLUETOOH_STATUS status, boolean success, String address);

    void onGetDeviceIdCallback(boolean success, String deviceID);

    /**
     * Tells a scale scan from a band scan, so the listener can interpret the same set of found
     * devices.
     */
    void onScanResultCallback(boolean success, Set<BLEDevice> bleDevices, boolean isScaleMode);

    void onGetRandomNumCallback(boolean success, String randomNum);

    void onSetUserInfoCallback(boolean success);

    void onSetGoalsCallback(boolean success);

    void onSetUserProfileCallback(boolean success);

    void onSetTimeOffsetCallback(boolean success);

    void onSetDeviceModeCallback(BandManager.DEVICE_MODE deviceMode, boolean success);

    void onSetNotificationCallback(boolean success);

    void onSetAlarmCallback(boolean success);

    void onGetAlarmCallback(List<AlarmItem> alarms, boolean success);

    void onGetUserDataCallback(boolean success, ArrayList<String> userData);

    void onGetVersionCallback(boolean success, String version, String hardwareVersion);

    void onGetPasswordCallback(boolean success, String password);

    void onStepsCallback(ArrayList<ActivityBandData> activityBandDataList, boolean success);

    /**
     * Only the date parts are reported, no time of day.
     */
    void onGetDeviceTimeCallback(boolean success, int year, int month, int day);

    /**
     * The weight reading and the body-mass reading below both arrive as UserWeightData.
     */
    void onGetWeightCallback(boolean success, UserWeightData userWeightData);

    void onActivityFinishCallback(BandManager.ACTIVITY_TYPE activityType, boolean success);

    /**
     * The charge level as a percentage.
     */
    void onGetDeviceBatteryStatusCallback(boolean success, int percentage);

    void onClearActivityDataCallback(boolean success);

    void onGetBodyMassCallback(boolean success, UserWeightData userWeightData);

    void onSleepDataCallback(ArrayList<String> sleepData, boolean success);
}
