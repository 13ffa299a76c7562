/*
 * Declares what a tracker implementation offers, and inherits callbacks from the BLE permission
 * and activity listener interfaces. Every operation answers through a completion callback whose
 * first argument is an error, null on success. Most methods have default bodies that return empty,
 * null or fixed values, so an implementation overrides only what its device supports. tearDown,
 * setupDevice, getMacAddress, setTime, getStepsAndMvpaData and removePersistentDeviceInfo have no
 * default and must be written.
 */
package com.jallelin.pph.tracker

import com.jallelin.pph.tracker.coreble.IPPHBleActivityEventListener
import com.jallelin.pph.tracker.coreble.IPPHBlePermissionListener
import com.jallelin.pph.tracker.coreble.PPHBluetoothScanner
import com.jallelin.pph.tracker.models.GetTrackerDataResponse
import com.jallelin.pph.tracker.models.PPHBatteryStatus
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHDeviceModel
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerParameters
import com.jallelin.pph.tracker.models.PPHTrackerSetupParams
import com.jallelin.pph.tracker.models.PPHTrackerZonedTime
import com.jallelin.pph.tracker.models.SleepSession

interface IPPHTrackerFacade : IPPHBlePermissionListener, IPPHBleActivityEventListener {
    fun tearDown()

    /**
     * Default just reports success without displaying anything.
     */
    fun showMessage(message: String, complete: (error: PPHTrackerError?) -> Unit) {
        complete(null)
    }

    fun getAvailableDeviceList(complete: (error: PPHTrackerError?, deviceList: List<PPHDeviceModel>) -> Unit) {
        complete(null, emptyList())
    }

    fun setupDevice(
        setupParams: PPHTrackerSetupParams, complete: (error: PPHTrackerError?) -> Unit
    )

    fun getMacAddress(complete: (error: PPHTrackerError?, macAddress: String?) -> Unit)
    /**
     * Default reports an empty version string, not null.
     */
    fun getFirmwareVersion(complete: (error: PPHTrackerError?, firmwareVersion: String?) -> Unit) {
        complete(null, "")
    }

    fun getBatteryLevel(
        complete: (error: PPHTrackerError?, battery: PPHBatteryStatus?) -> Unit
    ) {
        complete(null, null)
    }

    fun getTime(complete: (error: PPHTrackerError?, zonedTime: PPHTrackerZonedTime?) -> Unit) {
        complete(null, null)
    }

    fun setTime(timestamp: Int, complete: (error: PPHTrackerError?) -> Unit)

    /**
     * This default body never calls complete, so a caller awaiting the callback gets none unless
     * the method is overridden.
     */
    fun setDfu(complete: (error: PPHTrackerError?) -> Unit) {}

    /**
     * Default finishes at once with no error, never calling progress or touching the scanner or
     * file.
     */
    fun updateFirmware(
        deviceName: String,
        filePath: String,
        scanner: PPHBluetoothScanner,
        progress: (progress: Int) -> Unit,
        complete: (error: PPHTrackerError?) -> Unit
    ) {
        complete(null)
    }

    /**
     * Like setDfu, this default and those of getDayDetailedActivityData, getWorkoutData and the
     * two Spo2 methods never call complete.
     */
    fun getDayTotalActivity(param: Int, complete: (error: PPHTrackerError?) -> Unit) {}

    fun getDayDetailedActivityData(param: Int, complete: (error: PPHTrackerError?) -> Unit) {}

    fun getStepsAndMvpaData(
        days: Int, complete: (error: PPHTrackerError?, data: List<Pair<PPHStepsData, PPHDailyActivityData>>) -> Unit
    )

    /**
     * Default days is 0; the default body returns an empty list wrapped in a response rather than
     * null.
     */
    fun getSleepData(
        days: Int = 0,
        complete: (error: PPHTrackerError?, data: GetTrackerDataResponse<List<SleepSession>>?) -> Unit
    ) {
        complete(null, GetTrackerDataResponse(emptyList()))
    }

    /**
     * Default answers true, reporting that no processing is pending.
     */
    fun isSleepDataProcessingCompleted(complete: (error: PPHTrackerError?, result: Boolean?) -> Unit) {
        complete(null, true)
    }

    fun getTrackerParams(complete: (error: PPHTrackerError?, parameters: PPHTrackerParameters?) -> Unit) {
        complete(null, null)
    }

    /**
     * Default reports no error yet a false result; setLastSyncedFlag does the same.
     */
    fun setTrackerParams(
        autoSleepTracking: Boolean,
        complete: (error: PPHTrackerError?, result: Boolean?) -> Unit
    ) {
        complete(null, false)
    }

    fun getWorkoutData(param: Int, index: Int = 0, complete: (error: PPHTrackerError?) -> Unit) {}

    fun setLastSyncedFlag(complete: (error: PPHTrackerError?, result: Boolean?) -> Unit) {
        complete(null, false)
    }

    fun getAutoSpo2Data(param: Int, index: Int = 0, complete: (error: PPHTrackerError?) -> Unit) {}

    fun getManualSpo2Data(
        param: Int,
        index: Int = 0,
        complete: (error: PPHTrackerError?) -> Unit
    ) {
    }

    fun removePersistentDeviceInfo()
}
