/*
 * Connects an Ixsanex SDK account to the tracker facade. Setup starts the shared IxsanexManager
 * from the configured credentials and asks for permission only when the permission checker finds
 * none. A sync runs as a chain of callbacks: getStepsAndMvpaData calls getMacAddress, then
 * timeService.getTimeStamp, then _getStepsAndMvpaData. That last step turns two SDK callback
 * queries into suspend calls on a background coroutine, files the results by day, maps each day
 * through dataProcessor and applies delta logic before reporting. IxsanexManager is global state,
 * so setupDevice or getPermission has to run before any call that uses getInstance().
 */
package com.jallelin.pph.tracker.trackertypes.ixsanex

import android.app.Activity
import android.content.Intent

import com.ixsanex.sdk.IxsanexManager
import com.ixsanex.sdk.callback.ActivityHistoryCallback
import com.ixsanex.sdk.callback.DataCallback
import com.ixsanex.sdk.callback.DeviceCallback
import com.ixsanex.sdk.model.IxsanexDevice
import com.ixsanex.sdk.model.AuthData
import com.ixsanex.sdk.model.DailyActivity
import com.ixsanex.sdk.model.DeploymentType
import com.ixsanex.sdk.model.ErrorInfo
import com.ixsanex.sdk.model.RawHeartRateData
import com.jallelin.pph.tracker.IPPHTrackerFacade
import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.PPHTimeService
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerSetupParams
import com.jallelin.pph.tracker.trackercommon.PPHDeltaLogic
import com.jallelin.pph.tracker.utils.daysToSync
import com.jallelin.pph.tracker.utils.distanceTo
import com.jallelin.pph.tracker.utils.fromYYYYMMDDString
import com.jallelin.pph.tracker.utils.offsetDate
import com.jallelin.pph.tracker.utils.startOfToday
import com.jallelin.pph.tracker.utils.toGMT8YYYYMMDDString

import java.util.Date

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * activity supplies the application context for the SDK and is also passed to the delta logic;
 * configuration supplies credentials, the expected device id, age, last sync time and the server
 * time URL.
 */
class PPHIxsanex(val activity : Activity, val configuration : PPHTrackerConfiguration) : IPPHTrackerFacade, PPHLoggable, PPHDeltaLogic {

    private val permissionChecker = PPHIxsanexPermissionChecker(activity)

    /**
     * configuration.serverTimeUrl must be non-null, or construction throws NullPointerException.
     */
    private val timeService = PPHTimeService(configuration.serverTimeUrl!!)
    private val dataProcessor = PPHIxsanexDataProcessor()

    override fun setupDevice(setupParams: PPHTrackerSetupParams, complete: (PPHTrackerError?) -> Unit) {

        // IxsanexManager must be initialized before any getInstance() call. Each setup or permission
        // request initializes it again.
        initializeIxsanexManager()

        // Runs on the main thread, so the permission request and complete are both invoked there;
        // the async block is awaited at once, so it adds no concurrency.
        CoroutineScope(Dispatchers.Main).launch {

            val permissionAvailable = async { permissionChecker.isPermissionAcquired() }.await()

            if (!permissionAvailable) {
                logWarning("No tokens present for Ixsanex")
                // The permission request's result, error or null, becomes the result of setup.
                permissionChecker.requestPermission { complete(it) }
            } else {
                logInfo("Ixsanex token is present. Not requesting login.")
                complete(null)
            }
        }
    }

    /**
     * Unlike setupDevice, this always requests permission without first checking for a stored
     * token.
     */
    fun getPermission(complete: (PPHTrackerError?) -> Unit) {
        initializeIxsanexManager()
        permissionChecker.requestPermission { complete(it) }
    }

    private fun initializeIxsanexManager() {

        // The configured password holds "clientId|clientSecret"
        val components = configuration.password!!.split("|")
        // With "abc|def", clientID is "abc" and clientSecret is "def"; any segments after the
        // second are ignored, and a value without "|" makes components[1] throw
        // IndexOutOfBoundsException.
        val clientID = components[0]
        val clientSecret = components[1]
        val authData = AuthData(clientID, clientSecret)
        IxsanexManager.initialize(DeploymentType.PRODUCTION, authData, activity.application)

        logInfo("Initialized Ixsanex Manager")
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

    }

    override fun setTime(timestamp: Int, complete: (PPHTrackerError?) -> Unit) {
        // Setting the time is a no-op for Ixsanex
        complete(null)
    }

    override fun getStepsAndMvpaData(days: Int, complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>) -> Unit) {

        // The error argument is not inspected. Only the returned id is compared with
        // configuration.deviceName, and a mismatch ends the sync with IxsanexDeviceIdMismatch and
        // an empty list.
        getMacAddress { error, deviceId ->

            if (deviceId != configuration.deviceName) {
                logError("Ixsanex device id $deviceId does not match registered Ixsanex tracker Id ${configuration.deviceName}")
                complete(PPHTrackerError.IxsanexDeviceIdMismatch, listOf())
                return@getMacAddress
            }

            // Server time, not the phone clock, sets "now". The epoch is in seconds and is
            // converted to milliseconds for Date.
            timeService.getTimeStamp { epoch ->

                if (epoch != null) {

                    val currTime = Date(epoch.toLong() * 1000)

                    // Sync at most 7 days
                    val daysToSync =
                        if (days <= 0) {
                            val derivedDaysFromToday = daysToSync(currTime, configuration.lastSyncedAt)
                            logInfo("Getting steps and mvpa data by days calculated by current date: $derivedDaysFromToday days")
                            min(7, derivedDaysFromToday)
                        } else {
                            logInfo("Getting steps and mvpa data by days passed from invoker")
                            min(7, days)
                        }

                    _getStepsAndMvpaData(daysToSync, currTime, complete)
                }
                else {
                    complete(PPHTrackerError.ServerTimeNotAvailable, listOf())
                }
            }
        }
    }

    /**
     * Turns the SDK callback into a suspend call. A failure resumes with null instead of throwing,
     * so the caller treats it the same as having no history.
     */
    private suspend fun getActivityHistories(startDate: String, endDate: String): List<DailyActivity>? =
        suspendCoroutine { cont ->

            logInfo("In Ixsanex get activity history coroutine")

            IxsanexManager.getInstance().getActivityHistory(
                startDate,
                endDate,
                object : ActivityHistoryCallback {
                    override fun onSuccess(history: MutableList<DailyActivity>?) {
                        cont.resume(history)
                    }

                    override fun onFailed(err: ErrorInfo?) {
                        logInfo("Error getting activity history")
                        cont.resume(null)
                    }
                })
        }


    /**
     * Works like getActivityHistories: a failure yields null, which leaves every day's heart-rate
     * entry empty.
     */
    private suspend fun getDailyRawHeartRates(startDate: String, endDate: String): List<RawHeartRateData>? =
        suspendCoroutine { cont ->

            logInfo("In Ixsanex get daily raw heart rates coroutine")

            IxsanexManager.getInstance().getDailyRawHeartRate(
                startDate,
                endDate,
                object : DataCallback<RawHeartRateData> {

                    override fun onSuccess(history: MutableList<RawHeartRateData>?) {

                        cont.resume(history)
                    }

                    override fun onFailed(err: ErrorInfo?) {
                        logInfo("Error getting daily raw heart rates")
                        cont.resume(null)
                    }
                })
        }

    /**
     * Builds one entry per day, where entry i is the day i days before endDate, then hands the
     * list to the delta logic. complete is invoked on a Default dispatcher thread.
     */
    private fun _getStepsAndMvpaData(days: Int, endDate: Date, complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>) -> Unit) {

        CoroutineScope(Dispatchers.Default).launch {

            val lastDate = startOfToday(endDate)
            // With days = 7 the offset is -6, so the request covers endDate minus 6 days through
            // endDate, seven calendar days inclusive.
            val startDate = offsetDate(endDate, -(days - 1))

            val startDateString = startDate.toGMT8YYYYMMDDString()
            val endDateString = endDate.toGMT8YYYYMMDDString()
            logInfo("Getting Ixsanex Data from $startDateString to $endDateString")

            // map to index (today - index)
            val activityByDates: MutableMap<Int, DailyActivity> = mutableMapOf()
            // The fetch is awaited at once, so the activity query finishes before the heart-rate
            // query starts.
            val activityHistories = async { getActivityHistories(startDateString, endDateString) }.await()
            activityHistories?.forEach {
                val date = fromYYYYMMDDString(it.date)
                val index = lastDate.distanceTo(date)
                activityByDates.put(index.toInt() - 1, it)
            }

            // map to index (today - index)
            val heartRatesByDates: MutableMap<Int, RawHeartRateData> = mutableMapOf()
            val heartRateHistories = async { getDailyRawHeartRates(startDateString, endDateString) }.await()
            heartRateHistories?.forEach {
                val date = fromYYYYMMDDString(it.date)
                val index = lastDate.distanceTo(date)
                heartRatesByDates.put(index.toInt() - 1, it)
            }

            val stepsAndMvpaData: MutableList<Pair<PPHStepsData, PPHDailyActivityData>> = mutableListOf()

            // A day with no activity or heart-rate record passes null to the processor. The MVPA
            // mapping also uses that day's processed step count and configuration.age.
            for (i in 0 until days) {

                val currentDate = offsetDate(lastDate, -i)
                val stepsData = dataProcessor.mapIxsanexActivityHistoryToSteps(activityByDates[i])
                val mvpaData = dataProcessor.mapIxsanexHeartRateDataToPPHDailyActivityData(heartRatesByDates[i], currentDate, stepsData.steps, configuration.age)
                stepsAndMvpaData.add(Pair(stepsData, mvpaData))
            }

            logInfo("Ixsanex steps and mvpa processing completed")

            // The caller receives the delta-adjusted list, not the raw per-day list. The delta
            // logic takes the same endDate and days so it can line up its entries with the range
            // fetched here.
            val deltaAdjustedStepsAndMvpa = applyDeltaLogicForIxsanex(stepsAndMvpaData, configuration, endDate, days, activity)
            complete(null, deltaAdjustedStepsAndMvpa)
        }
    }

    override fun getMacAddress(complete: (PPHTrackerError?, String?) -> Unit) {

        // Only devices of type Tracker are queried. When the account has several, the first in the
        // returned list is used.
        IxsanexManager.getInstance().getDevices(IxsanexManager.IxsanexDeviceType.Tracker, object : DeviceCallback {
            override fun onFailed(err: ErrorInfo?) {
                logError("Error getting Ixsanex device list")
                // An SDK failure and an empty device list both report IxsanexAccountHasNoDevice
                // with an empty id, so callers cannot tell them apart.
                complete(PPHTrackerError.IxsanexAccountHasNoDevice, "")
            }

            override fun onSuccess(devices: List<IxsanexDevice>?) {

                if (devices != null && devices.isNotEmpty()) {
                    val firstDevice = devices.first()
                    val receivedDeviceId = firstDevice.deviceId
                    complete(null, receivedDeviceId)
                } else {
                    logWarning("User does not have any Ixsanex Devices on this account")
                    complete(PPHTrackerError.IxsanexAccountHasNoDevice, "")
                }

            }
        })
    }

    override fun removePersistentDeviceInfo() {
    }

    override fun tearDown() {
    }
}
