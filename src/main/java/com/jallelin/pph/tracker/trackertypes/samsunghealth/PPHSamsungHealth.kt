/*
 * Adapts the Samsung Health data store to the tracker facade by reading steps, heart rate and
 * sleep records and handing them to a data processor for parsing. setupDevice must complete first,
 * because it copies the store out of the permission checker, and every later query reads through
 * that store, which stays null until then. Step and sleep requests first fetch a server timestamp,
 * then check that the configured deviceName appears among the store's device uuids, then chain
 * resolver reads whose result listeners start the next read. A failed time fetch, a missing device
 * or a failed query is reported through complete with an error code and an empty list.
 */
package com.jallelin.pph.tracker.trackertypes.samsunghealth

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.jallelin.pph.tracker.IPPHTrackerFacade
import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.PPHTimeService
import com.jallelin.pph.tracker.models.GetTrackerDataResponse
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHDeviceModel
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerSetupParams
import com.jallelin.pph.tracker.models.SleepSession
import com.jallelin.pph.tracker.models.SleepSessionWithID
import com.jallelin.pph.tracker.trackercommon.PPHDeltaLogic
import com.jallelin.pph.tracker.utils.daysToSync
import com.jallelin.pph.tracker.utils.getTimeToSyncFrom
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDeviceManager

import java.util.Date
import kotlin.math.min

/**
 * Beyond the store handle it keeps no data of its own; deviceName, age and lastSyncedAt are read
 * from configuration at call time, while serverTimeUrl is read once, at construction.
 */
internal class PPHSamsungHealth(context: Context, activity: Activity, private val configuration: PPHTrackerConfiguration): IPPHTrackerFacade, PPHLoggable, PPHDeltaLogic {

    /**
     * The permission checker makes the store connection during setup, and this class takes the
     * checker's store reference only after permission succeeds.
     */
    private val permissionChecker: PPHSamsungHealthPermissionChecker = PPHSamsungHealthPermissionChecker(context, activity)
    /**
     * Stays null until setupDevice's callback succeeds. getAvailableDeviceList treats null as
     * SamsungHealthNotAvailable, and the query methods pass it to HealthDataResolver as it is.
     */
    internal var healthDataStore: HealthDataStore? = null

    /**
     * The !! makes construction throw if serverTimeUrl is null, so a configuration without it
     * cannot build this tracker.
     */
    private val timeService = PPHTimeService(configuration.serverTimeUrl!!)
    /**
     * Every resolver result, whether steps, heart rate, sleep sessions or sleep stages, is turned
     * into models by this one processor.
     */
    internal val dataProcessor: PPHSamsungHealthDataProcessor = PPHSamsungHealthDataProcessor()

    override fun setupDevice(setupParams: PPHTrackerSetupParams, complete: (PPHTrackerError?) -> Unit) {

        this.logInfo("Checking Samsung Health availability")

        // Only a null error counts as success; on error the store field is left as it was, so
        // later queries keep failing.
        this.permissionChecker.requestPermission(setupParams) {error ->
            if(error != null) {
                this.logError("Request permission callback error " + error.message)
                complete(error)
                return@requestPermission
            }

            this.logInfo("Request permission callback success")
            // Without this copy, getAvailableDeviceList keeps reporting SamsungHealthNotAvailable
            // and the resolvers get a null store.
            this.healthDataStore = this.permissionChecker.healthDataStore

            complete(null)
        }
    }

    override fun removePersistentDeviceInfo() {
    }

    override fun getMacAddress(complete: (PPHTrackerError?, String?) -> Unit) {
        // No MAC address is read for this source, so success is reported with an empty string.
        complete(null, "")
    }

    override fun getAvailableDeviceList(complete: (PPHTrackerError?, List<PPHDeviceModel>) -> Unit) {
        val store = this.healthDataStore
        if(store == null) {
            complete(PPHTrackerError.SamsungHealthNotAvailable, listOf<PPHDeviceModel>())
            return
        }

        // The service is connected before the device manager is built, because the manager reads
        // its devices through this store.
        store.connectService()
        val manager = HealthDeviceManager(store)

        // The uuid becomes deviceId, which is the value deviceName is later matched against; a
        // null model or custom name becomes an empty string.
        val devices = manager.allDevices.map {
            device ->

            PPHDeviceModel(device.uuid, device.manufacturer, device.model ?: "", device.customName ?: "", null)
            }.filter {
                device ->

                // Exclude the "Combined" and "all_target" entries
                (device.manufacturer != "Combined" && device.manufacturer != "all_target")
            }

        this.logInfo("The available-devices on target Samsung-Health: $devices")
        complete(null, devices)
    }

    /**
     * Setting the clock is not done for this source; the call reports success and changes nothing.
     */
    override fun setTime(timestamp: Int, complete: (PPHTrackerError?) -> Unit) {
        complete(null)
    }

    override fun getStepsAndMvpaData(days: Int, complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>) -> Unit) {

        // The server timestamp is in seconds and is multiplied by 1000 for Date; the local clock
        // is not used for the window.
        this.timeService.getTimeStamp { timestamp ->
            if(timestamp != null) {
                val now = Date(timestamp * 1000L)

                // The window is capped at seven days either way: days 0 with 12 days since
                // lastSyncedAt gives 7, days 3 gives 3, and days 10 gives 7. Negative days take
                // the calculated branch, like 0.
                val syncDays = if (days <= 0) {
                    val calculatedDays = daysToSync(now, this.configuration.lastSyncedAt)
                    this.logInfo("Getting steps and mvpa data by days calculated by current date: $calculatedDays days")
                    val limitedDays = min(7, calculatedDays)
                    this.logInfo("Days to sync: ${limitedDays}")
                    limitedDays
                }
                else {
                    this.logInfo("Getting steps and mvpa data by days passed from invoker")
                    min(7, days)
                }

                // now.time passes the same instant on, in milliseconds.
                this._getStepsAndMvpaData(syncDays, now.time) { e, data ->
                    complete(e, data)
                }
            }
            else {
                complete(PPHTrackerError.ServerTimeNotAvailable, listOf<Pair<PPHStepsData, PPHDailyActivityData>>())
            }
        }
    }

    private fun _getStepsAndMvpaData(days: Int, timestamp: Long, complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>) -> Unit) {
        // The device-list error is not read. With a null store the list is empty, so this path
        // reports SamsungDeviceIdNotFound rather than SamsungHealthNotAvailable.
        getAvailableDeviceList { error, deviceList ->

            val availableDeviceIds = deviceList.map { it.deviceId }
            // deviceName is compared against device uuids, not against manufacturer or model
            // names.
            if(this.configuration.deviceName in availableDeviceIds)
            {
                this.logInfo("Device id ${this.configuration.deviceName} found in device list")

                val userAge = this.configuration.age

                // Reconnects before querying; the ?. skips this when the store is null.
                this.healthDataStore?.connectService()
                this.getActivityData(days, timestamp, userAge) {
                        data ->
                    if (data != null) {
                        val result = mutableListOf<Pair<PPHStepsData, PPHDailyActivityData>>()

                        data.forEach {
                            // Each day's step count comes from the last entry of its dataList, or
                            // 0 when the day has no entries. For example, entries with steps 120,
                            // 480 and 900 give 900.
                            result.add(Pair(PPHStepsData(if(it.dataList.isNotEmpty()) it.dataList.last().steps else 0), it))
                        }

                        // The paired list goes through applyDeltaLogicIfNeeded with the
                        // configuration, the sync instant in milliseconds and the day count before
                        // it is returned.
                        complete(null, this.applyDeltaLogicIfNeeded(result,this.configuration, Date(timestamp), days))
                    }
                    else {
                        complete(PPHTrackerError.GetStepsFailed, listOf<Pair<PPHStepsData, PPHDailyActivityData>>())
                    }
                }

            }
            else {
                this.logError("Device id (${this.configuration.deviceName}) was not found in device list")
                complete(PPHTrackerError.SamsungDeviceIdNotFound, listOf<Pair<PPHStepsData, PPHDailyActivityData>>())
            }
        }
    }

    /**
     * Steps are read first, and heart rate is read only after steps succeed, so both sample sets
     * reach parseSampleData together with the age and sync instant. A null from either read gives
     * null.
     */
    internal fun getActivityData(days: Int, timestamp: Long, age: Int, complete: (List<PPHDailyActivityData>?) -> Unit) {
        this.logInfo("Getting activity (steps & heart-rate) data for past $days days, before $timestamp, with user age: $age")
        this.getStepSamples(days, timestamp) { stepSamples ->
            if (stepSamples != null) {
                this.getHeartRateSamples(days, timestamp) { hrSamples ->
                    if (hrSamples != null) {

                        val data = this.dataProcessor.parseSampleData(stepSamples, hrSamples, age, Date(timestamp))

                        this.logInfo("Activity Data:")
                        data.forEach {
                            this.logInfo("Date: ${it.date} MVPA: ${it.mvpa} VMVPA: ${it.vigorousMvpa}")
                            it.dataList.forEach {
                                this.logInfo("Timestamp: ${it.timestamp} Heartrate: ${it.heartRate} Steps: ${it.steps}")
                            }
                        }
                        complete(data)
                    }
                    else {
                        // heart-rate query or parsing failed
                        complete(null)
                    }
                }
            }
            else {
                complete(null)
            }
        }
    }

    /**
     * The query has no filter or sort, so every step_count record is requested. Only
     * parseStepSamsungHealthData is handed days, the sync instant and deviceName to narrow them.
     */
    private fun getStepSamples(days: Int, timestamp: Long, complete: (List<List<PPHSamsungHealthSampleModel>>?) -> Unit) {
        val stepQuery = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.step_count")
            .setProperties(arrayOf("count", "create_time", "deviceuuid"))
            .build()
        val resolver = HealthDataResolver(this.healthDataStore, null)
        // The try covers issuing the read and registering the listener; the listener body runs
        // later, outside it.
        try {
            val stepResult = resolver.read(stepQuery)
            stepResult?.setResultListener { result ->

                val data = this.dataProcessor.parseStepSamsungHealthData(days, result, Date(timestamp), this.configuration.deviceName!!)
                this.logInfo("Steps Data:")
                data.map {
                    it.map {
                        this.logInfo("Time: ${it.timestamp} count: ${it.count}")
                    }
                }
                complete(data)
            }
        }
        catch(ex: Exception) {
            this.logError("Samsung Health Step Query error: ${ex.message}")
            complete(null)
        }
    }

    /**
     * Makes two reads: plain heart_rate records, and exercise records with their live_data, newest
     * exercise first.
     */
    internal fun getHeartRateSamples(days: Int, timestamp: Long, complete: (List<List<PPHSamsungHealthSampleModel>>?) -> Unit) {
        val hrQuery = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.heart_rate")
            .setProperties(arrayOf("heart_rate", "create_time", "deviceuuid"))
            .build()

        val getExerciseHeartRateRequest = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.exercise")
            .setSort("start_time", HealthDataResolver.SortOrder.DESC)
            .setProperties(arrayOf("live_data", "deviceuuid"))
            .build()

        val resolver = HealthDataResolver(healthDataStore, null)
        try {
            val hrResult = resolver.read(hrQuery)
            hrResult?.setResultListener { normalHRs ->
                val exerciseResult = resolver.read(getExerciseHeartRateRequest)
                exerciseResult?.setResultListener { exerciseHRs ->

                    try {
                        val data = this.dataProcessor.parseHeartRateSamsungHealthData(days, Date(timestamp), normalHRs, exerciseHRs, this.configuration.deviceName!!)
                        this.logInfo("Heartrate Data:")
                        data.map {
                            it.map {
                                this.logInfo("Time: ${it.timestamp} count: ${it.count}")
                            }
                        }
                        complete(data)
                    }
                    catch(ex: Exception) {
                        this.logError("Samsung Health HeartRate Parse error: ${ex.message}")
                        complete(null)
                    }
                }
            }
        } catch(ex: Exception) {
            this.logError("Samsung Health HeartRate Query error: ${ex.message}")
            complete(null)
        }
    }

    override fun getSleepData(days: Int, complete: (PPHTrackerError?, GetTrackerDataResponse<List<SleepSession>>?) -> Unit) {

        this.timeService.getTimeStamp { timestamp ->
            if(timestamp != null) {
                val now = Date(timestamp * 1000L)
                // The lower bound comes from lastSyncedAt and the server time, and getSleepSession
                // uses it as a create_time bound.
                val timeToSyncFrom = getTimeToSyncFrom(now, this.configuration.lastSyncedAt)
                this.logInfo("timeToSyncFrom: $timeToSyncFrom, lastSyncedAt: ${this.configuration.lastSyncedAt}, now: $now")

                // Uses the same device check as the steps path, so a null store also surfaces here
                // as SamsungDeviceIdNotFound.
                this.getAvailableDeviceList { error, deviceList ->

                    val availableDeviceIds = deviceList.map { it.deviceId }
                    if(this.configuration.deviceName in availableDeviceIds) {
                        this.logWarning("Device id ${this.configuration.deviceName} found in device list")

                        this.healthDataStore?.connectService()

                        // A null from getSleep becomes GetSleepIntraDayFailed with an empty
                        // response.
                        this.getSleep(timeToSyncFrom) {
                                sleepSessions ->
                            if (sleepSessions != null) complete(null, GetTrackerDataResponse(sleepSessions))
                            else complete(PPHTrackerError.GetSleepIntraDayFailed, GetTrackerDataResponse(listOf()))
                        }

                    } else {
                        this.logError("Device id (${this.configuration.deviceName}) was not found in device list")
                        complete(PPHTrackerError.SamsungDeviceIdNotFound, GetTrackerDataResponse(listOf()))
                    }
                }
            }
            else {
                // Without server time no window can be derived, so no sleep query is made.
                complete(PPHTrackerError.ServerTimeNotAvailable, GetTrackerDataResponse(listOf()))
            }
        }
    }

    /**
     * Sessions are read first and stage intervals second. parseSleepData receives the parsed
     * sessions together with the raw stage ReadResult.
     */
    internal fun getSleep(timeToSyncFrom: Long, complete: (List<SleepSession>?) -> Unit) {
        this.getSleepSession(timeToSyncFrom) { sessions ->
            if(sessions != null) {
                this.getSleepSessionIntervals { intervals ->
                    if(intervals != null) {
                        val data = this.dataProcessor.parseSleepData(sessions, intervals)
                        // A failed session or stage query completes with null.
                        complete(data)
                    }
                    else complete(null)
                }
            }
            else complete(null)
        }
    }

    private fun getSleepSession(timeToSyncFrom: Long, complete: (List<SleepSessionWithID>?) -> Unit) {
        // The comparison is strictly greater than, so a record created exactly at timeToSyncFrom
        // is left out; both this filter and the device filter must hold.
        val timestampFilter = HealthDataResolver.Filter.greaterThan("create_time", timeToSyncFrom)
        val deviceFilter = HealthDataResolver.Filter.eq("deviceuuid", this.configuration.deviceName!!)
        val sleepSessionQuery = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.sleep")
            .setProperties(arrayOf("datauuid", "deviceuuid", "start_time", "end_time", "create_time"))
            .setFilter(HealthDataResolver.Filter.and(timestampFilter, deviceFilter))
            .setSort("start_time", HealthDataResolver.SortOrder.ASC)
            .build()


        this.logInfo("fetching sleep sessions for Samsung Health with filters, device name: ${ this.configuration.deviceName }, time to sync from: $timeToSyncFrom")
        val resolver = HealthDataResolver(this.healthDataStore, null)
        try {
            val sleepSessionResult = resolver.read(sleepSessionQuery)
            sleepSessionResult?.setResultListener { result ->
                val sessions = this.dataProcessor.parseSleepSessions(result)
                this.logInfo("sleep sessions for Samsung Health, $sessions")
                complete(sessions)
            }
        }
        catch(ex: Exception) {
            this.logError("Samsung Health Sleep Session Query error: ${ex.message}")
            complete(null)
        }
    }

    /**
     * Has no time or device filter, so every sleep_stage record is read. The raw ReadResult is
     * passed on with sleep_id among its properties.
     */
    internal fun getSleepSessionIntervals(complete: (HealthDataResolver.ReadResult?) -> Unit) {
        val sleepSessionIntervalQuery = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.sleep_stage")
            .setProperties(arrayOf("deviceuuid", "start_time", "end_time", "sleep_id", "stage"))
            .setSort("start_time", HealthDataResolver.SortOrder.ASC)
            .build()

        this.logInfo("fetching sleep session intervals for Samsung Health")

        val resolver = HealthDataResolver(this.healthDataStore, null)

        try {
            val sleepSessionIntervalResult = resolver.read(sleepSessionIntervalQuery)
            // Unlike the other reads there is no ?. here, so a null result throws inside the try
            // and completes with null.
            sleepSessionIntervalResult.setResultListener { result ->
                this.logInfo("sleep session intervals for Samsung Health, ${result.count()}")
                complete(result)
            }
        }
        catch(ex: Exception) {
            this.logError("Samsung Health Sleep Session Interval Query error: ${ex.message}")
            complete(null)
        }
    }

    /**
     * Nothing is handled here; permission requests go through the permission checker, which was
     * built with the activity.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    }

    /**
     * Only the store taken during setup is disconnected; if setup never succeeded there is nothing
     * to release.
     */
    override fun tearDown() {
        this.logInfo("Tear down Samsung Health")
        if(this.healthDataStore != null) {
            this.healthDataStore?.disconnectService()
        }
    }
}
