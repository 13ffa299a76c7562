/*
 * Connects the app to one Bluetooth LE tracker and runs its operations: setupDevice checks
 * permissions and Bluetooth state, then finds the peripheral either from the persisted identifier
 * or by scanning, and builds the tracker through PPHBleTrackerFactory. setupDevice also creates
 * the time service, and the data calls reach the device through the tracker it builds. Each public
 * operation starts a java.util.Timer and calls the tracker at the same moment. Whichever of the
 * timer or the tracker callback runs first takes the stored TimerTask and calls complete; the
 * other then finds the field null and does nothing.
 */
package com.jallelin.pph.tracker.coreble

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.ParcelUuid
import com.jallelin.pph.tracker.IPPHTrackerFacade
import com.jallelin.pph.tracker.PPHGpsStatusChecker
import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.PPHTimeService
import com.jallelin.pph.tracker.PPHTrackerDevice
import com.jallelin.pph.tracker.PPHTrackerPersistenceService
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerSetupParams
import com.jallelin.pph.tracker.utils.daysToSync
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.concurrent.schedule

/**
 * Implements the facade interface over BLE, using the activity for the GPS alert and reading UUID,
 * device name, model, URLs and timeouts from configuration.
 */
internal class PPHBleFacade(
    private val context: Context,
    internal val activity : Activity,
    internal val configuration: PPHTrackerConfiguration
): IPPHTrackerFacade, PPHLoggable {
    /**
     * Stays null until _setupDevice finds a peripheral, so operations called earlier only finish
     * through their timeout.
     */
    internal var tracker: IPPHBleTracker? = null
    /**
     * Read and cleared only inside synchronized(this) blocks, so exactly one of the setup timeout
     * or the setup callback gets it.
     */
    internal var setupTimer: TimerTask? = null
    /**
     * Shared by getMacAddress and setTime, so starting either one replaces the TimerTask stored by
     * the other.
     */
    private var generalTimer: TimerTask? = null
    private var getStepsAndMVPATimer: TimerTask? = null
    private var timeService: PPHTimeService? = null
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val scanSettings: ScanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()
    /**
     * A blank UUID gives no filter, so the scan reports every advertiser; otherwise the scan
     * matches only that service UUID. A null uuid throws here, and a malformed one throws in
     * UUID.fromString.
     */
    private val filters: List<ScanFilter> = if(configuration.uuid!!.isBlank()) emptyList() else
        listOf(configuration.uuid!!).map { ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString(it))).build() }
    internal val scanner = PPHBluetoothScanner(
        manager.adapter,
        scanSettings,
        filters
    )
    internal val persistenceService = PPHTrackerPersistenceService(context)
    var permissionManager = PPHPermissionManager(context)
    var activityEventManager = PPHBleActivityEventManager(context)


    /**
     * Checks run in order: permission first, then Bluetooth on, and only then the timeout race and
     * the lookup. Each failure calls complete once with its own error.
     */
    override fun setupDevice(setupParams : PPHTrackerSetupParams, complete: (error: PPHTrackerError?) -> Unit)
    {
        timeService = PPHTimeService(configuration.serverTimeUrl!!)

        this.permissionManager.isPermissionGranted { isGranted, permissions ->
            if(!isGranted){
                logInfo("setupDevice permission denied: $permissions")
                // The first denied permission decides the error: BLUETOOTH_CONNECT maps to its own
                // error, and any other name or an empty list maps to the location error.
                if(permissions.isNotEmpty() && permissions[0] == "BLUETOOTH_CONNECT") {
                    complete(PPHTrackerError.BluetoothConnectPermissionNotGranted)
                } else {
                    complete(PPHTrackerError.LocationPermissionNotGranted)
                }
                return@isPermissionGranted
            }
            logInfo("got permission")
            this.activityEventManager.isBleEnabled { isEnabled ->
                if (!isEnabled) {
                    logInfo("disabled ble")
                    complete(PPHTrackerError.BleIsOff)
                    return@isBleEnabled
                }
                logInfo("ble is on")

                // Whichever of this timer and the _setupDevice callback runs first takes
                // setupTimer, so the other finds null and does nothing; complete is meant to be
                // called once.
                this.setupTimer = Timer().schedule(
                    configuration.setupTimeout
                ) {
                    // Takes and clears the field in one locked step, so the callback below sees
                    // null if this ran first.
                    synchronized(this@PPHBleFacade) { setupTimer.also { setupTimer = null } }?.let {
                        it.cancel()

                        logInfo("setup timed out")

                        // A scan that finds nothing may be caused by GPS being off, so the user
                        // sees the alert before the timeout error is reported.
                        PPHGpsStatusChecker.showAlertIfGpsIsNotEnabled(activity)
                        scanner.stopScanning()
                        complete(PPHTrackerError.ScanningTimeout)
                    }

                }
                _setupDevice(
                    fun(error) {
                        synchronized(this@PPHBleFacade) { setupTimer.also { setupTimer = null } }?.let {
                            it.cancel()

                            logInfo("setup completed before timing out")

                            complete(error)
                        }
                    }
                )
            }
        }
    }





    /**
     * Reuses the saved peripheral when it still matches, and otherwise scans. In both cases
     * complete gets the result of tracker.config.
     */
    internal fun _setupDevice(complete: (error: PPHTrackerError?) -> Unit)
    {
        val deviceName = configuration.deviceName!!
        val model = configuration.deviceModel!!
        val device = persistenceService.queryDeviceByName(deviceName)
        if (device?.identifier != null) {
            val stored = scanner.retrievePeripheral(device.identifier)
            // The retrieved peripheral must carry both the configured name and the saved
            // identifier; any mismatch falls through to a fresh scan.
            if (stored?.name != null && stored.address != null && stored.name == deviceName && stored.address == device.identifier) {
                logInfo("Found peripheral from SharedPreferences without scanning")
                this.tracker = PPHBleTrackerFactory.buildBLETracker(model, PPHBluetoothGatt(context,
                    listOf(configuration.uuid!!)
                ),
                    stored,
                    configuration
                )

                // config runs about 1000 ms later on a timer thread rather than right away.
                Timer().schedule(1000) {
                    this@PPHBleFacade.tracker?.config { error ->
                        if (error == PPHTrackerError.ConnectingFailed) {
                            logError("Connection failed, removing peripheral from SharedPreferences")
                            // Removing the saved device after ConnectingFailed makes the next
                            // setup scan again instead of reusing an entry that could not connect.
                            persistenceService.deleteDevice()
                        }
                        complete(error)
                    }
                }

                return
            }
        }

        logInfo("Did not find peripheral from SharedPreferences, starting Scan for peripheral $deviceName")

        this.scanner.scanPeripheral { error, peripheral ->
            if (error != null) {
                complete(error)
                return@scanPeripheral
            }

            // A callback with no error and no peripheral is skipped, and scanning goes on.
            if (peripheral == null) return@scanPeripheral

            // Only an exact name match ends the scan; unnamed or other devices are ignored.
            if (peripheral.name == null || peripheral.address == null || deviceName != peripheral.name) return@scanPeripheral

            scanner.stopScanning()

            logInfo("Saving peripheral uuid to persistent storage")
            this.persistenceService.saveDevice(
                PPHTrackerDevice(
                    peripheral.name,
                    peripheral.address
                )
            )

            tracker = PPHBleTrackerFactory.buildBLETracker(model, PPHBluetoothGatt(context,
                listOf(configuration.uuid!!)
            ),
                peripheral,
                configuration
            )
            // The tracker's config result becomes the setup result, which setupDevice passes on
            // unless the timeout already fired.
            tracker?.config(complete)
        }
    }

    /**
     * Timeout uses operationTimeout. Unlike setup, the timer field here is read and cleared
     * without a lock. The inner MAC address is dropped from the result.
     */
    override fun getStepsAndMvpaData(days : Int, complete: (error: PPHTrackerError?, data: List<Pair<PPHStepsData, PPHDailyActivityData>>) -> Unit)
    {
        getStepsAndMVPATimer = Timer().schedule(
            configuration.operationTimeout
        ) {
            getStepsAndMVPATimer?.let {
                it.cancel()
                getStepsAndMVPATimer = null

                logInfo("getting steps and mvpa data timed out")

                complete(PPHTrackerError.TimeOut, listOf())
            }

        }
        _getStepsAndMvpaData(days,
            fun(error, stepsAndMvpaData, _) {
                getStepsAndMVPATimer?.let {
                    it.cancel()
                    getStepsAndMVPATimer = null

                    logInfo("got steps and mvpa data before timeout")

                    complete(error, stepsAndMvpaData)
                }
            }
        )
    }

    private fun _getStepsAndMvpaData(days : Int, complete: (error: PPHTrackerError?, data: List<Pair<PPHStepsData, PPHDailyActivityData>>, macAddress: String) -> Unit)
    {
        // Server time is fetched first because the day count and the date handed to the tracker
        // both depend on it.
        this.timeService!!.getTimeStamp { it1 ->
            it1?.also {
                val tsInSeconds = it
                // The timestamp is in seconds and Date needs milliseconds; for example 1000 s
                // becomes 1000000 ms. Converting to Long before multiplying keeps large values
                // from overflowing Int.
                val currentDate = Date(tsInSeconds.toLong() * 1000)

                // A count of zero or less means the number of days comes from daysToSync and
                // lastSyncedAt. Either way the result is capped at 7, so a requested 10 becomes 7
                // and a computed 3 stays 3.
                val days = if (days <= 0) {
                    val daysCount = daysToSync(currentDate, configuration.lastSyncedAt)
                    logInfo("Getting steps and mvpa data by days calculated by current date: $daysCount days")
                    daysCount.coerceAtMost(7)
                } else {
                    logInfo("Getting steps and mvpa data by days passed from invoker")
                    days.coerceAtMost(7)
                }

                // With no tracker nothing is called, and the outer timer then reports TimeOut.
                tracker?.getStepsAndMvpaData(days, currentDate,complete)
            } ?: complete(PPHTrackerError.ServerTimeNotAvailable, listOf(), "")

        }
    }

    /**
     * Uses setupTimeout rather than operationTimeout, and stores its task in generalTimer.
     */
    override fun getMacAddress(complete: (error: PPHTrackerError?, address: String?) -> Unit)
    {
        generalTimer = Timer().schedule(
            configuration.setupTimeout
        ) {
            generalTimer?.let {
                it.cancel()
                generalTimer = null

                logInfo("getting mac address timed out")

                complete(PPHTrackerError.TimeOut, "")
            }

        }
        tracker?.getMacAddress(
            fun(error, _, macAddress) {
                generalTimer?.let {
                    it.cancel()
                    generalTimer = null

                    if (error != null) {
                        logError("Failed to get mac address")

                        // On error the caller gets an empty string instead of whatever address
                        // came back.
                        complete(error, "")
                        return
                    }

                    logInfo("got mac address before timeout")

                    complete(null, macAddress)
                }
            }
        )
    }

    /**
     * The timestamp goes to the tracker unchanged, and the tracker's extra callback values are
     * dropped.
     */
    override fun setTime(timestamp : Int, complete: (error: PPHTrackerError?) -> Unit)
    {
        generalTimer = Timer().schedule(
            configuration.setupTimeout
        ) {
            generalTimer?.let {
                it.cancel()
                generalTimer = null

                logInfo("set time timed out")

                complete(PPHTrackerError.TimeOut)
            }

        }
        tracker?.setTime(
            timestamp,
            fun(error, _, _) {
                generalTimer?.let {
                    it.cancel()
                    generalTimer = null

                    logInfo("set time before timeout")

                    complete(error)
                }
            }
        )
    }

    /**
     * Stops any scan still running and asks the tracker, if there is one, to disconnect.
     */
    override fun tearDown()
    {
        logInfo("Teardown device")
        this.scanner.stopScanning()
        tracker?.disconnect()
    }

    /**
     * After this, the next setup finds no saved device and scans.
     */
    override fun removePersistentDeviceInfo()
    {
        persistenceService.deleteDevice()
    }

    /**
     * Forwarded so that the pending isPermissionGranted callback in setupDevice can receive the
     * user's answer.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        this.permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Forwarded so that the pending isBleEnabled callback can learn whether the user turned
     * Bluetooth on.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?)
    {
        this.activityEventManager.onActivityResult(activity, requestCode, resultCode, intent)
    }
}
