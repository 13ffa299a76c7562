/*
 * Bridges React Native JavaScript calls to a Bluetooth fitness tracker facade and hands results
 * back as promises or device events. `buildTracker` must succeed before almost any other tracker
 * call, because those calls read `tracker` with `!!`. Each tracker call passes a callback to the
 * facade and settles the promise from it. Permission and Bluetooth-enable requests go through the
 * current activity, and their results come back into this module because it is both a
 * `PermissionListener` and an `ActivityEventListener`. The module forwards those results to the
 * permission and activity managers that it shares with every tracker and batch scanner it builds.
 */
package com.jallelin.pph.rntracker

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactActivity
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionListener
import com.jallelin.pph.tracker.IPPHTrackerFacade
import com.jallelin.pph.tracker.PPHBatchScannerFacade
import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.PPHTrackerFacadeFactory
import com.jallelin.pph.tracker.coreble.PPHBleActivityEventManager
import com.jallelin.pph.tracker.coreble.PPHBluetoothScanner
import com.jallelin.pph.tracker.coreble.PPHPermissionManager
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerSetupParams
import com.jallelin.pph.tracker.trackertypes.ixsanex.PPHIxsanex
import com.jallelin.pph.tracker.utils.toJsonString
import java.util.HashMap
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Exposed to JS under the name returned by getName, and is also the listener for permission and
 * activity results requested in getPermissions.
 */
class PPHTrackerManager(private val reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext),
        PermissionListener,
        ActivityEventListener,
        PPHLoggable {

    /**
     * One instance lives as long as the module and is handed to every tracker and batch scanner
     * built here; onRequestPermissionsResult feeds it the results.
     */
    private val permissionManager: PPHPermissionManager =
            PPHPermissionManager(reactContext)
    /**
     * Shared the same way as permissionManager; onActivityResult forwards Bluetooth-enable results
     * to it.
     */
    private val activityEventManager: PPHBleActivityEventManager =
            PPHBleActivityEventManager(reactContext)

    /**
     * Replaced on every batchScanByModel call, so stopScan only reaches the most recent scanner.
     */
    private var batchScanner: PPHBatchScannerFacade? = null
    /**
     * Set by buildTracker and replaced by each later call; it stays set after teardownDevice.
     */
    private var tracker: IPPHTrackerFacade? = null
    private var scanner: PPHBluetoothScanner? = null

    /**
     * React Native reads these constants once and exposes them to JS as module constants;
     * supportList is a plain string array of model identifiers.
     */
    override fun getConstants(): MutableMap<String, Any> {
        val constants: MutableMap<String, Any> = HashMap()
        constants["supportList"] =
                arrayOf(
                        "1810",
                        "1811",
                        "1963",
                        "2228",
                        "AXTRO_FIT",
                        "AXTRO_FIT_2",
                        "AXTRO3",
                        "AXTRO4",
                        "WP-809",
                        "BX02",
                        "SamsungHealth",
                        "Ixsanex"
                )

        return constants
    }

    @ReactMethod
    fun setupPermissionsAlertConfig(permissionsAlertConfigParams: ReadableMap, promise: Promise) {
        logInfo(
                "Start to setup-permissions-alert-config with permissionsAlertConfigParams: ${permissionsAlertConfigParams}"
        )

        // Every value is read with getString and a null value becomes "", so a key such as
        // allowAppPermissionAlertText sent as null ends up as "".
        val permissionAlertConfigParamsMap: MutableMap<String, String> = mutableMapOf()
        permissionsAlertConfigParams.toHashMap().keys.forEach {
            permissionAlertConfigParamsMap[it] = permissionsAlertConfigParams.getString(it) ?: ""
        }

        // A key absent from the JS map makes the lookup return null, which is assigned as is; this
        // is different from a key present with a null value, which gives "".
        permissionManager.allowAppPermissionAlertText =
                permissionAlertConfigParamsMap["allowAppPermissionAlertText"]
        permissionManager.allowLocationPermissionAlertText =
                permissionAlertConfigParamsMap["allowLocationPermissionAlertText"]

        // Resolves without a value and does not check that either text was supplied.
        promise.resolve(null)
    }

    @ReactMethod
    fun buildTracker(config: ReadableMap, promise: Promise) {
        try {
            // Flattens the JS config into a String map the same way as
            // setupPermissionsAlertConfig; any failure here lands in the catch below as
            // ParamInvalid.
            val configDictionary: MutableMap<String, String> = mutableMapOf()
            config.toHashMap().keys.forEach {
                configDictionary.put(key = it, value = config.getString(it) ?: "")
            }
            val deviceConfig = PPHTrackerConfiguration(configDictionary)

            // Hands the managers the callbacks they use to ask the current activity for
            // permissions and Bluetooth enabling; it runs before the facade is built, so the
            // facade gets managers that are already configured.
            getPermissions()
            val activity = reactContext.currentActivity
            // Without a foreground activity the promise is rejected with Unknown and any
            // previously built tracker is left in place.
            if (activity == null) {
                promise.reject(PPHTrackerError.Unknown.code, PPHTrackerError.Unknown.message)
                return
            } else {
                tracker =
                        PPHTrackerFacadeFactory.buildFacade(
                                reactContext,
                                deviceConfig,
                                permissionManager,
                                activityEventManager,
                                activity
                        )
                promise.resolve(null)
            }
        } catch (err: Exception) {
            logError("Build-tracker failed, error: ${err}")
            promise.reject(PPHTrackerError.ParamInvalid.code, PPHTrackerError.ParamInvalid.message)
        }
    }

    @ReactMethod
    fun setup(setupParams: ReadableMap, promise: Promise) {
        logInfo("Start to setup-device with setup-params: $setupParams")
        try {
            // Same string flattening as buildTracker; null values become "".
            val setupParamsDict: MutableMap<String, String> = mutableMapOf()
            setupParams.toHashMap().keys.forEach {
                setupParamsDict.put(key = it, value = setupParams.getString(it) ?: "")
            }
            // Inside the schedule block, `it` is still the setupDevice error: the block's receiver
            // is the TimerTask, so it declares no `it` of its own. The promise settles on the
            // Timer's thread 100 ms after the callback fires, and the Timer then ends.
            tracker!!.setupDevice(PPHTrackerSetupParams(setupParamsDict)) {
                // Settle the promise after a short delay
                val timer = Timer()
                timer.schedule(100) {
                    timer.cancel()
                    if (it != null) {
                        logError("Failed to setup-device, error: $it")
                        promise.reject(it.code, it.message)
                    } else {
                        promise.resolve(null)
                    }
                }
            }
        } catch (err: Exception) {
            logError("Failed to setup-device, params invalid: ${err}")
            promise.reject(PPHTrackerError.ParamInvalid.code, PPHTrackerError.ParamInvalid.message)
        }
    }

    @ReactMethod
    fun getAvailableDeviceList(promise: Promise) {
        // There is no try here, so a missing tracker throws out of the bridge method instead of
        // rejecting the promise.
        tracker!!.getAvailableDeviceList { error, deviceList ->
            if (error != null) {
                promise.reject(error.code, error.message)
            } else {
                // Each device becomes one map with deviceId, model, manufacturer and customName,
                // in the order the facade listed them; an empty list resolves to an empty array.
                val deviceArray = WritableNativeArray()
                deviceList
                        .map {
                            WritableNativeMap().apply {
                                putString("deviceId", it.deviceId)
                                putString("model", it.model)
                                putString("manufacturer", it.manufacturer)
                                putString("customName", it.customName)
                            }
                        }
                        .forEach { deviceArray.pushMap(it) }
                promise.resolve(deviceArray)
            }
        }
    }

    @ReactMethod
    fun getMacAddress(promise: Promise) {
        logInfo("Start to get-mac-address (tracker-identifier)")

        // Resolves with the identifier string exactly as the facade delivers it.
        tracker!!.getMacAddress { error, macAddress ->
            if (error != null) {
                logError("Failed to get-mac-address (tracker-identifier), error: $error")
                promise.reject(error.code, error.message)
            } else {
                promise.resolve(macAddress)
            }
        }
    }

    @ReactMethod
    fun getTime(promise: Promise) {
        logInfo("Start to get-time")
        tracker!!.getTime { err, data ->
            if (err != null) {
                logError("Failed to get-time, error: $err")
                promise.reject(err.code, err.message)
            } else {
                // JS always receives a string: either the JSON text of the time data or "UNKNOWN"
                // when the facade supplied null.
                promise.resolve((data?.toJsonString()) ?: "UNKNOWN")
            }
        }
    }

    @ReactMethod
    fun setTime(timestamp: Int, promise: Promise) {
        logInfo("Start to set-time to: $timestamp")

        // The Int timestamp from JS is passed through unchanged; success resolves with no value.
        tracker!!.setTime(timestamp) { err ->
            if (err != null) {
                logError("Failed to set-time, error: $err")
                promise.reject(err.code, err.message)
            } else {
                promise.resolve(null)
            }
        }
    }

    @ReactMethod
    fun getStepsAndMvpaData(days: Int, promise: Promise) {
        logInfo("Start to get-steps-and-mvpa-data with day-index: $days")
        // responses is a list of pairs, with the step record first and the MVPA record second; all
        // four output arrays are built from it in the same order.
        tracker!!.getStepsAndMvpaData(days) { error, responses ->
            if (error != null) {
                logError("Failed to get-steps-and-mvpa-data, error: $error")
                promise.reject(error.code, error.message)
            } else {
                val stepsArray: MutableList<Int> = mutableListOf()
                val mvpas: MutableList<Int> = mutableListOf()
                val vigorousMvpas: MutableList<Int> = mutableListOf()
                // For each response, each element of the second record's dataList is turned into
                // an int array, so raw ends up as array of arrays of arrays, for example two
                // responses with three data entries each gives raw[0] and raw[1] holding three
                // arrays apiece.
                val dataList:
                        MutableList<
                                List<WritableArray>
                        > =
                        responses.map { it.second }
                                .map { it.dataList }
                                .map { it.map { data -> data.toArray().generateArray() } }
                                .toMutableList()

                // Index i of steps, mvpas, vigorousMvpas and raw all describe the same response;
                // for example responses [(s0,m0),(s1,m1)] give steps [s0.steps, s1.steps] and
                // mvpas [m0.mvpa, m1.mvpa].
                responses.forEach { (step, mvpa) ->
                    stepsArray.add(step.steps)
                    mvpas.add(mvpa.mvpa)
                    vigorousMvpas.add(mvpa.vigorousMvpa)
                }

                promise.resolve(
                        WritableNativeMap().apply {
                            putArray("steps", stepsArray.generateArray())
                            putArray("mvpas", mvpas.generateArray())
                            putArray("vigorousMvpas", vigorousMvpas.generateArray())
                            putArray(
                                    "raw",
                                    dataList
                                            .map { it.generateArrayOfArray() }
                                            .generateArrayOfArray()
                            )
                        }
                )
            }
        }
    }

    @ReactMethod
    fun getSleepData(days: Int, promise: Promise) {
        logInfo("Start to get-sleep-data with day-index: $days")

        tracker!!.getSleepData(days) { err, data ->
            if (err != null) {
                logError("Failed to get-sleep-data, error: $err")
                promise.reject(err.code, err.message)
            } else {
                // Unlike getTime there is no "UNKNOWN" fallback; the data is always serialised
                // with toJsonString.
                promise.resolve(data.toJsonString())
            }
        }
    }

    @ReactMethod
    fun setLastSyncedFlag(promise: Promise) {
        logInfo("Start to set-last-synced-flag")

        tracker!!.setLastSyncedFlag { err, isSuccess ->
            if (err != null) {
                logError("Failed to set-last-synced-flag, error: $err")
                promise.reject(err.code, err.message)
            } else {
                // isSuccess is passed to JS unchanged, so a call that reports no error can still
                // resolve false.
                promise.resolve(isSuccess)
            }
        }
    }

    @ReactMethod
    fun getTrackerParams(promise: Promise) {
        logInfo("Start to get-tracker-params")

        tracker!!.getTrackerParams { err, data ->
            if (err != null) {
                logError("Failed to get-tracker-params, error: $err")
                promise.reject(err.code, err.message)
            } else {
                // Same string contract as getTime: JSON text, or "UNKNOWN" when the facade
                // supplied null.
                promise.resolve((data?.toJsonString()) ?: "UNKNOWN")
            }
        }
    }

    @ReactMethod
    fun setTrackerParams(autoSleepTracking: Boolean, promise: Promise) {
        logInfo("Start to set-tracker-params, with autoSleepTracking: $autoSleepTracking")

        // Only the auto-sleep flag is sent; the result is handled like setLastSyncedFlag.
        tracker!!.setTrackerParams(autoSleepTracking) { err, isSuccess ->
            if (err != null) {
                logError("Failed to set-tracker-params, error: $err")
                promise.reject(err.code, err.message)
            } else {
                promise.resolve(isSuccess)
            }
        }
    }

    @ReactMethod
    fun isSleepDataProcessingCompleted(promise: Promise) {
        logInfo("Start to get-is-sleep-data-processing-completed")

        // Resolves with the flag from the facade; JS has to poll this itself, since no event is
        // emitted.
        tracker!!.isSleepDataProcessingCompleted { err, isCompleted ->
            if (err != null) {
                logError("Failed to get-is-sleep-data-processing-completed, error: $err")
                promise.reject(err.code, err.message)
            } else {
                promise.resolve(isCompleted)
            }
        }
    }

    @ReactMethod
    fun getFirmwareVersion(promise: Promise) {
        logInfo("Start to get-firmware-version")

        tracker!!.getFirmwareVersion { err, firmwareVersion ->
            if (err != null) {
                logError("Failed to get-firmware-version, error: $err")
                promise.reject(err.code, err.message)
            } else {
                promise.resolve(firmwareVersion)
            }
        }
    }

    @ReactMethod
    fun getBatteryLevel(promise: Promise) {
        logInfo("Start to get-battery-level")

        tracker!!.getBatteryLevel { err, batteryLevel ->
            if (err != null) {
                logError("Failed to get-battery-level, error: $err")
                promise.reject(err.code, err.message)
            } else {
                // Battery level reaches JS as JSON text, or "UNKNOWN" when null.
                promise.resolve((batteryLevel?.toJsonString()) ?: "UNKNOWN")
            }
        }
    }

    @ReactMethod
    fun updateFirmware(deviceName: String, filePath: String, promise: Promise) {
        logInfo("Start to upgrade firmware")
        // Builds a scanner for this update only, in low-latency mode with an empty list as its
        // third argument; this local val shadows the scanner property, so the property is not set
        // here.
        val bluetoothManager: BluetoothManager =
                reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val settings: ScanSettings =
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val scanner =
                PPHBluetoothScanner(
                        bluetoothManager.adapter,
                        settings,
                        emptyList()
                )
        // The progress lambda may fire many times and each value is emitted as a
        // FirmwareUpdateProgress event; the promise settles once, from the final callback.
        tracker!!.updateFirmware(
                deviceName,
                filePath,
                scanner,
                { progress ->
                    this.sendEvent(
                            reactContext = reactContext,
                            eventName = "FirmwareUpdateProgress",
                            body = progress
                    )
                }
        ) { err ->
            if (err != null) {
                promise.reject(err.code, err.message)
            } else {
                promise.resolve(null)
            }
        }
    }

    @ReactMethod
    fun teardownDevice() {
        // Does nothing when no tracker has been built; the reference is kept, so later calls still
        // reach the torn-down facade.
        tracker?.tearDown()
    }

    @ReactMethod
    fun removePersistentDeviceInfo() {
        // Unlike teardownDevice this uses !!, so it throws when no tracker exists, and JS gets no
        // promise to observe the result.
        tracker!!.removePersistentDeviceInfo()
    }

    @ReactMethod
    fun requestHealthKitPermission(sleepDataToggle: Boolean, promise: Promise) {
        // Resolves false without using sleepDataToggle.
        promise.resolve(false)
    }

    @ReactMethod
    fun requestIxsanexPermission(promise: Promise) {
        // A permission error resolves false instead of rejecting, so JS cannot tell a refusal from
        // a failure.
        if (tracker is PPHIxsanex) {
            ((tracker!!) as PPHIxsanex).getPermission { error ->
                if (error != null) {
                    promise.resolve(false)
                } else {
                    promise.resolve(true)
                }
            }
        } else {
            // Only a tracker that is not a PPHIxsanex rejects, so JS must build an Ixsanex tracker
            // before asking for this permission.
            logError(
                    "Ixsanex tracker must be built with a dummy config before calling requestIxsanexPermission"
            )
            promise.reject(
                    PPHTrackerError.ParamInvalid.code,
                    PPHTrackerError.ParamInvalid.message
            )
        }
    }

    @ReactMethod
    fun batchScanByModel(prefix: String) {
        // With no foreground activity nothing happens at all, and no BatchScanError is emitted.
        val activity: Activity? = reactContext.currentActivity
        if (activity != null) {
            try {
                getPermissions()
                // Creates a new facade on every call; the result callback sends device names as a
                // string array in a BatchScanResult event, and the error callback sends the reason
                // string as a BatchScanError event.
                batchScanner =
                        PPHBatchScannerFacade(
                                reactContext,
                                activity,
                                { deviceList ->
                                    val writableNativeArray = WritableNativeArray()
                                    deviceList.forEach { writableNativeArray.pushString(it) }
                                    sendEvent(
                                            reactContext = reactContext,
                                            eventName = "BatchScanResult",
                                            body = writableNativeArray
                                    )
                                },
                                { reason: String ->
                                    sendEvent(
                                            reactContext = reactContext,
                                            eventName = "BatchScanError",
                                            body = reason
                                    )
                                },
                                permissionManager,
                                activityEventManager
                        )
                batchScanner?.batchScan(prefix)
            } catch (err: Exception) {
                sendEvent(
                        reactContext = reactContext,
                        eventName = "BatchScanError",
                        body = PPHTrackerError.ParamInvalid.message
                )
            }
        }
    }

    @ReactMethod
    fun stopScan() {
        // Does nothing when batchScanByModel has not yet created a scanner.
        batchScanner?.stopScan()
    }

    private fun getPermissions() {
        // The permission callback casts the current activity to ReactActivity, so a different
        // activity type throws ClassCastException; passing this routes the result back to
        // onRequestPermissionsResult.
        permissionManager.config(reactContext.currentActivity) { code, permissions ->
            logInfo("Requesting Location Permission")
            (reactContext.currentActivity as ReactActivity).requestPermissions(
                    permissions,
                    code,
                    this
            )
        }
        activityEventManager.config { intent, code ->
            logInfo("Requesting enable ble")
            // The listener is registered before the activity starts, so its result reaches
            // onActivityResult; if there is no current activity, the request is skipped silently.
            reactContext.addActivityEventListener(this)
            reactContext.currentActivity?.startActivityForResult(intent, code)
        }
    }

    private fun sendEvent(
            reactContext: ReactApplicationContext,
            eventName: String,
            body: Any?
    ) {
        // Events reach JS listeners subscribed to eventName through the device event emitter; body
        // may be a string, an array or null.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, body)
    }

    /**
     * Copies ints in order, for example [3, 5] becomes a WritableArray [3, 5].
     */
    private fun List<Int>.generateArray(): WritableArray {
        return WritableNativeArray().apply {
            this@generateArray.forEach { int -> this.pushInt(int) }
        }
    }

    /**
     * Nests each inner array in order; getStepsAndMvpaData applies it twice to build the
     * three-level raw array.
     */
    private fun List<WritableArray>.generateArrayOfArray(): WritableArray {
        return WritableNativeArray().apply {
            this@generateArrayOfArray.forEach { this.pushArray(it) }
        }
    }

    /**
     * New intents play no part in permission or Bluetooth handling.
     */
    override fun onNewIntent(intent: Intent) {}

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>?,
            grantResults: IntArray?
    ): Boolean {
        // Every permission result is forwarded whatever its request code; permissionManager
        // decides which ones it recognises, and false is always returned.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
        return false
    }

    override fun onActivityResult(
            activity: Activity?,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        // Every activity result is forwarded; activityEventManager matches it against the request
        // code it issued through getPermissions.
        activityEventManager.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun getName(): String {
        // JS reaches this module as NativeModules.PPHTrackerManager.
        return "PPHTrackerManager"
    }
}
