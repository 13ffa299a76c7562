/*
 * Drives one Tempo4 tracker over Bluetooth LE behind IPPHTrackerFacade, turning each facade call
 * into one or more tracker commands sent through the shared PPHBleGattTransceiver in gatt.
 * setupDevice and setDfu first locate and connect the device and send the password command; the
 * other command calls go straight to gatt with no connect step. The history reads (steps with
 * MVPA, and sleep) first fetch a server timestamp and derive the sync window from it and
 * config.lastSyncedAt. They then read segments until that window is covered, and parse and
 * normalise the readings. Results reach the caller through completion callbacks whose first
 * argument is a PPHTrackerError, or null on success.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.jallelin.pph.tracker.IPPHTrackerFacade
import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.longInfo
import com.jallelin.pph.tracker.PPHTimeService
import com.jallelin.pph.tracker.PPHTrackerPersistenceService
import com.jallelin.pph.tracker.coreble.PPHBleActivityEventManager
import com.jallelin.pph.tracker.coreble.PPHBluetoothScanner
import com.jallelin.pph.tracker.coreble.PPHPermissionManager
import com.jallelin.pph.tracker.coreblev2.PPHBleGattTransceiver
import com.jallelin.pph.tracker.coreblev2.PPHBleTrackerUtil
import com.jallelin.pph.tracker.models.GetTrackerDataResponse
import com.jallelin.pph.tracker.models.PPHBatteryStatus
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerParameters
import com.jallelin.pph.tracker.models.PPHTrackerSetupParams
import com.jallelin.pph.tracker.models.PPHTrackerZonedTime
import com.jallelin.pph.tracker.models.SleepSession
import com.jallelin.pph.tracker.trackercommon.MvpaCalculationVersion
import com.jallelin.pph.tracker.trackercommon.PPHDeltaLogicUtil
import com.jallelin.pph.tracker.trackercommon.fillGapsWithEmpty
import com.jallelin.pph.tracker.trackercommon.parseStepsAndMvpaData
import com.jallelin.pph.tracker.trackercommon.commands.PPHGetFirmwareVersionCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSendPasswordCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSendPasswordCommandParams
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetHeartRatePercentageCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetHeartRatePercentageCommandParams
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetLastSyncedFlagCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetUserProfileCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetUserProfileCommandParams
import com.jallelin.pph.tracker.trackercommon.commands.PPHShowMessageCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHShowMessageCommandParams
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetBatteryLevelCommand
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetDayTotalActivityCommand
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetMvpaDataCommand
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetMvpaDataCommandParams
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetSleepIntraDayCommand
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetSleepIntraDayCommandParams
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetTimeCommand
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetTrackerParametersCommand
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4GetUidCommand
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4SetDfuModeCommand
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4SetTimeCommand
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4SetTimeCommandParams
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4SetTrackerParametersCommand
import com.jallelin.pph.tracker.trackertypes.tempo4.commands.PPHTempo4SetTrackerParametersCommandParams
import com.jallelin.pph.tracker.ota.Tempo4OTA
import com.jallelin.pph.tracker.utils.getDaysToSync

import java.io.File
import java.util.Date
import java.util.Locale

/**
 * The context, activity, permission manager and activity-event manager are handed on to the
 * connect helper in setupDevice and setDfu. config.uuid is force-unwrapped while the properties
 * below are initialised, so a null uuid makes construction throw. config.password and
 * config.serverTimeUrl are force-unwrapped only when a method that needs them runs.
 */
class PPHTempo4Tracker(
    private val context: Context,
    internal val activity: Activity,
    internal val config: PPHTrackerConfiguration,
    private val permissionManager: PPHPermissionManager,
    private val activityEventManager: PPHBleActivityEventManager
) : IPPHTrackerFacade {
    /**
     * Built once from the context; in this class it is used only by removePersistentDeviceInfo.
     */
    val persistenceService = PPHTrackerPersistenceService(context)

    /**
     * Lowercased with Locale.ROOT so the result does not depend on the device's default locale
     * casing rules, such as the Turkish dotted and dotless i.
     */
    val writeCharacteristicId =
        "0000FFF6-0000-1000-8000-00805F9B34FB".lowercase(Locale.ROOT)
    /**
     * Handed to the transceiver together with writeCharacteristicId, both in the same lowercase
     * form.
     */
    val notifyCharacteristicId =
        "0000FFF7-0000-1000-8000-00805F9B34FB".lowercase(Locale.ROOT)

    /**
     * The transceiver is given a one-element list holding the configured service UUID. Because
     * this is a var, each method uses whatever instance is assigned when it runs.
     */
    var gatt = PPHBleGattTransceiver(
        context,
        listOf(config.uuid!!),
        writeCharacteristicId,
        notifyCharacteristicId
    )

    /**
     * Read by both set-time paths, setupDevice and setTime. It starts at 0.0 and this class never
     * assigns it, so any other value has to come from code with internal access.
     */
    internal var timezoneOffsetHoursToSG: Double = 0.0

    /**
     * Three nested asynchronous steps: connect and subscribe, fetch server time, then send one
     * batch of commands. Each branch ends in exactly one call to complete.
     */
    override fun setupDevice(
        setupParams: PPHTrackerSetupParams,
        complete: (PPHTrackerError?) -> Unit
    ) {
        logger?.info("", "Setup-device with params: $setupParams")
        // A fresh helper is made per call, and it receives this gatt, so the connection it opens
        // is the one the command batch below uses.
        PPHBleTrackerUtil().findTheBleTrackerDeviceAndConnect(
            config,
            context,
            activity,
            permissionManager,
            activityEventManager,
            gatt
        ) { findAndSubscribeError ->
            if (findAndSubscribeError != null) {
                complete(findAndSubscribeError)
                // The labelled return leaves only this callback lambda, so neither the time fetch
                // nor the command batch runs after a connection error.
                return@findTheBleTrackerDeviceAndConnect
            }

            logger?.info("", "Connect and subscribe to ble-device done")

            // The tracker clock is set from server time rather than the phone clock. A null
            // serverTimeUrl throws here.
            val timeService = PPHTimeService(config.serverTimeUrl!!)
            timeService.getTimeStamp { timestamp ->
                if (timestamp == null) {
                    logger?.error("", "Server time is not available")
                    // Without a timestamp no commands are sent, and setup reports
                    // ServerTimeNotAvailable.
                    complete(PPHTrackerError.ServerTimeNotAvailable)
                    return@getTimeStamp
                }

                // Password first, then reading the parameters, the user profile from config, the
                // clock from the server timestamp plus the offset, the sleep-tracking flag and the
                // heart-rate percentage with default parameters. A null enableSleepTracking
                // becomes false. This list order is the order handed to executeCommands.
                val commands = listOf(
                    PPHSendPasswordCommand(
                        PPHSendPasswordCommandParams(
                            passwordInHex = config.password!!
                        )
                    ),
                    PPHTempo4GetTrackerParametersCommand(),
                    PPHSetUserProfileCommand(
                        PPHSetUserProfileCommandParams(
                            gender = config.gender,
                            age = config.age,
                            height = config.height,
                            weight = config.weight
                        )
                    ),
                    PPHTempo4SetTimeCommand(
                        PPHTempo4SetTimeCommandParams(
                            unixTimestamp = timestamp,
                            timezoneOffsetHoursToSG = timezoneOffsetHoursToSG
                        )
                    ),
                    PPHTempo4SetTrackerParametersCommand(
                        PPHTempo4SetTrackerParametersCommandParams(
                            autoSleepTracking = setupParams.enableSleepTracking ?: false
                        )
                    ),
                    PPHSetHeartRatePercentageCommand(PPHSetHeartRatePercentageCommandParams())
                )

                gatt.executeCommands(commands) { setupDeviceResults ->
                    logger?.info("", "Setup-device finished: $setupDeviceResults")

                    // Each result is a triple whose third element holds that command's error. One
                    // non-null error marks the whole setup as failed.
                    if (setupDeviceResults.any { it.third != null }) {
                        logger?.error("", "Error during setup-device: ${setupDeviceResults.mapNotNull { it.third }}")
                        // Only the last error reaches the caller. For example, if the password and
                        // set-time commands both failed, complete gets the set-time error, while
                        // the log line above lists both.
                        complete(setupDeviceResults.mapNotNull { it.third }.lastOrNull())
                        return@executeCommands
                    }

                    complete(null)
                }
            }
        }
    }

    override fun tearDown() {
        // Closes the connection held by gatt. setDfu also calls this after sending the DFU
        // command.
        gatt.disconnect()
    }

    override fun removePersistentDeviceInfo() {
        // Clears the stored device record only; the BLE connection is left as it is.
        persistenceService.deleteDevice()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Forwarded to the same permission manager that setupDevice and setDfu pass to the connect
        // helper.
        permissionManager.onRequestPermissionsResult(
            requestCode, permissions, grantResults
        )
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
        // Forwarded to the activity-event manager that the connect helper also receives.
        activityEventManager.onActivityResult(activity, requestCode, resultCode, intent)
    }

    override fun getMacAddress(complete: (PPHTrackerError?, String?) -> Unit) {
        val command = PPHTempo4GetUidCommand()

        // Runs on the current gatt with no connect or password step in this method.
        gatt.executeCommand(command) { result, error ->
            if (error != null) {
                logger?.error("", "Error during get-mac-address: $error")
                // On error the identifier is an empty string, which keeps it apart from the
                // "UNKNOWN" returned on success without data.
                complete(error, "")
                return@executeCommand
            }

            logger?.info("", "Get-mac-address (tracker-identifier) result: $result")

            // A success with a null result or null data gives (null, "UNKNOWN").
            complete(null, result?.data ?: "UNKNOWN")
        }
    }

    override fun getTime(complete: (PPHTrackerError?, PPHTrackerZonedTime?) -> Unit) {
        val command = PPHTempo4GetTimeCommand()

        gatt.executeCommand(command) { result, error ->
            if (error != null) {
                logger?.error("", "Error during get-time: $error")
                complete(error, null)
                return@executeCommand
            }

            logger?.info("", "Get-time (with timezone-offset-hours-to-SG) result: $result")

            // Data can be null even when error is null, so the caller may receive (null, null).
            complete(null, result?.data)
        }
    }

    override fun setTime(timestamp: Int, complete: (PPHTrackerError?) -> Unit) {
        // Same command as the fourth setup step, but with the caller's timestamp and the same
        // timezoneOffsetHoursToSG.
        val command = PPHTempo4SetTimeCommand(
            PPHTempo4SetTimeCommandParams(
                unixTimestamp = timestamp,
                timezoneOffsetHoursToSG = timezoneOffsetHoursToSG
            )
        )

        gatt.executeCommand(command) { result, error ->
            if (error != null) {
                logger?.error("", "Error during set-time: $error")
                complete(error)
                return@executeCommand
            }

            logger?.info("", "Set-time (with timezone-offset-hours-to-SG) result: $result")

            complete(null)
        }
    }

    override fun getStepsAndMvpaData(
        days: Int,
        complete: (error: PPHTrackerError?, data: List<Pair<PPHStepsData, PPHDailyActivityData>>) -> Unit
    ) {
        // A null serverTimeUrl throws here.
        val timeService = PPHTimeService(config.serverTimeUrl!!)

        timeService.getTimeStamp { serverTimestamp ->
            if (serverTimestamp == null) {
                // With no server time nothing is read from the tracker, and the caller gets an
                // empty list.
                complete(PPHTrackerError.ServerTimeNotAvailable, listOf())
                return@getTimeStamp
            }

            // Converted to Long before multiplying. For example, 1_700_000_000 seconds becomes
            // 1_700_000_000_000 ms, far past the Int limit of about 2.1 billion, so multiplying as
            // Int would overflow.
            val currentDate = Date(serverTimestamp.toLong() * 1000)
            // This one window, derived from the requested days, server date and last sync, drives
            // the completeness check, the gap filling and the delta logic, so all three cover the
            // same days.
            val daysToSync = getDaysToSync(days, currentDate, config.lastSyncedAt)

            // Get steps.
            val commandToGetDayTotalActivityData = PPHTempo4GetDayTotalActivityCommand()
            // Day totals are read once, before the segmented heart-rate reads. An error here stops
            // the whole call with an empty list.
            gatt.executeCommand(commandToGetDayTotalActivityData) { dayTotalActivityResponse, dayTotalActivityError ->
                if (dayTotalActivityError != null) {
                    logger?.error("", "Error during get-day-total-activity(s): $dayTotalActivityError")
                    complete(dayTotalActivityError, listOf())
                    return@executeCommand
                }

                // A null response or null data is treated as no day totals, and the call carries
                // on.
                val dayTotalActivityItems = dayTotalActivityResponse?.data ?: listOf()

                // Get heart-rate.
                val commandToGetTodayHeartRateData = PPHTempo4GetMvpaDataCommand(
                    params = PPHTempo4GetMvpaDataCommandParams(option = 0)
                )
                // The option-2 command is passed as getNextSegmentCommand, next to the option-0
                // command for the latest segment.
                val commandToGetDayBeforeYesterdayHeartRateData = PPHTempo4GetMvpaDataCommand(
                    params = PPHTempo4GetMvpaDataCommandParams(option = 2)
                )

                // The predicate gets the responses as a list that may hold nulls. It drops the
                // nulls and flattens their readings, then asks whether those readings cover
                // daysToSync days ending at the server date.
                getPastDaysTempo4CommandData(
                    gatt = gatt,
                    getLatestSegmentCommand = commandToGetTodayHeartRateData,
                    getNextSegmentCommand = commandToGetDayBeforeYesterdayHeartRateData,
                    isDataCompletelyReceived = { allHeartRateResponses ->
                        val stepsAndHeartRateItems = allHeartRateResponses
                            .filterNotNull()
                            .mapNotNull { it.data }
                            .flatten()

                        isPastDaysDataCompletelyReceived(
                            daysToSync = daysToSync,
                            serverNow = currentDate,
                            receivedReadings = stepsAndHeartRateItems
                        )
                    },
                    complete = complete@{ heartRateError, allHeartRateResponses ->
                        if (heartRateError != null) {
                            logger?.error("", "Error during get-heart-rate(s): $heartRateError")
                            complete(heartRateError, listOf())
                            // The labelled return leaves only this lambda. Day totals already
                            // fetched are discarded.
                            return@complete
                        }

                        // The same flattening as in the predicate, done on the final responses.
                        val stepsAndHeartRateItems = allHeartRateResponses
                            .mapNotNull { it?.data }
                            .flatten()

                        logger?.longInfo("", "Raw day-total-activity-items: $dayTotalActivityItems")
                        logger?.longInfo("", "Raw steps-and-heart-rate-items: $stepsAndHeartRateItems")

                        // Parsing combines the day totals with the per-reading items, using the
                        // configured age and calculation version V2. Gaps are then filled over the
                        // same window and server date.
                        val stepsAndMvpaData = fillGapsWithEmpty(
                            parseStepsAndMvpaData(
                                dayTotalActivities = dayTotalActivityItems,
                                stepsAndHeartRateItems = stepsAndHeartRateItems,
                                age = config.age,
                                version = MvpaCalculationVersion.V2
                            ),
                            serverNow = currentDate,
                            daysToSync = daysToSync
                        )

                        // Delta logic runs last on the gap-filled list, with the same V2 version
                        // and window so its day boundaries match the parsing.
                        val stepsAndMvpaDataWithDeltaLogicApplied = PPHDeltaLogicUtil()
                            .applyDeltaLogicIfNeededV2(
                                result = stepsAndMvpaData,
                                config = config,
                                now = currentDate,
                                days = daysToSync,
                                version = MvpaCalculationVersion.V2
                            )

                        logger?.longInfo("", "Get-steps-and-mvpa-data result (${stepsAndMvpaDataWithDeltaLogicApplied.size}): $stepsAndMvpaDataWithDeltaLogicApplied")

                        // Success returns the list after delta logic, not the raw parse.
                        complete(null, stepsAndMvpaDataWithDeltaLogicApplied)
                    }
                )
            }
        }
    }

    override fun getSleepData(
        days: Int,
        complete: (PPHTrackerError?, GetTrackerDataResponse<List<SleepSession>>?) -> Unit
    ) {
        // A null serverTimeUrl throws here.
        val timeService = PPHTimeService(config.serverTimeUrl!!)

        timeService.getTimeStamp { serverTimestamp ->
            if (serverTimestamp == null) {
                // The error path still returns a response wrapping an empty list, not null.
                complete(PPHTrackerError.ServerTimeNotAvailable, GetTrackerDataResponse(listOf()))
                return@getTimeStamp
            }

            val currentDate = Date(serverTimestamp.toLong() * 1000)
            // One day is added. If getDaysToSync gives 2, the completeness check and the session
            // parser both work with 3 days.
            val daysToSync = getDaysToSync(days, currentDate, config.lastSyncedAt) + 1

            // Get sleep-data + 1 extra day.
            val commandToGetDaySleepRecords = PPHTempo4GetSleepIntraDayCommand(
                params = PPHTempo4GetSleepIntraDayCommandParams(option = 0)
            )
            val commandToGetDayBeforeYesterdaySleepRecords = PPHTempo4GetSleepIntraDayCommand(
                params = PPHTempo4GetSleepIntraDayCommandParams(option = 2)
            )

            // This shared helper is given the sleep commands for the latest segment (option 0)
            // and the next segment (option 2).
            getPastDaysTempo4CommandData(
                gatt = gatt,
                getLatestSegmentCommand = commandToGetDaySleepRecords,
                getNextSegmentCommand = commandToGetDayBeforeYesterdaySleepRecords,
                isDataCompletelyReceived = { allDaySleepRecordsResponses ->
                    val sleepRecords = allDaySleepRecordsResponses
                        .filterNotNull()
                        .mapNotNull { it.data }
                        .flatten()

                    isPastDaysSleepDataCompletelyReceived(
                        daysToSync = daysToSync,
                        serverNow = currentDate,
                        receivedReadings = sleepRecords
                    )
                },
                complete = { sleepDataError, allDaySleepRecordsResponses ->
                    if (sleepDataError != null) {
                        logger?.error("", "Error during get-sleep-data: $sleepDataError")
                        complete(sleepDataError, GetTrackerDataResponse(listOf()))
                        // The lambda has no label of its own, so the helper's name is used. This
                        // returns from the lambda only.
                        return@getPastDaysTempo4CommandData
                    }

                    val sleepRecords = allDaySleepRecordsResponses
                        .mapNotNull { it?.data }
                        .flatten()

                    logger?.longInfo("", "Raw sleep-records: (${sleepRecords.size}): $sleepRecords")

                    val parsedSleepSessions = parseTempo4PastDaysSleepSessions(
                        received5MinsApartItems = sleepRecords,
                        resultDaysToSync = daysToSync,
                        serverNow = currentDate,
                        registeredAt = config.registeredAt,
                        lastSyncedAt = config.lastSyncedAt
                    )

                    logger?.longInfo("", "Get-sleep-data result (${parsedSleepSessions.size}): $parsedSleepSessions")

                    complete(null, GetTrackerDataResponse(parsedSleepSessions))
                }
            )
        }
    }

    override fun setLastSyncedFlag(complete: (PPHTrackerError?, Boolean?) -> Unit) {
        val command = PPHSetLastSyncedFlagCommand()

        // Sent on the current gatt; this method sends no password first.
        gatt.executeCommand(command) { result, error ->
            logger?.info("", "Set-last-synced-flag result: $result")

            if (error != null) {
               // The Boolean is false on error and true on success. It is never null here.
               complete(error, false)
                return@executeCommand
            }

            complete(null, true)
        }
    }

    override fun getTrackerParams(complete: (PPHTrackerError?, PPHTrackerParameters?) -> Unit) {
        val command = PPHTempo4GetTrackerParametersCommand()

        // The parsed data is logged before the error check, so a failed call logs null.
        gatt.executeCommand(command) { result, error ->
            logger?.info("", "Get-tracker-parameters result: ${result?.data}")

            if (error != null) {
                complete(error, null)
                return@executeCommand
            }

            // On success the parameters are passed through, which may be null if the response had
            // no data.
            complete(null, result?.data)
        }
    }

    override fun setTrackerParams(
        autoSleepTracking: Boolean,
        complete: (PPHTrackerError?, Boolean?) -> Unit
    ) {
        // The same command as the last-but-one setup step, sent alone with the caller's flag.
        val command = PPHTempo4SetTrackerParametersCommand(
            PPHTempo4SetTrackerParametersCommandParams(
                autoSleepTracking = autoSleepTracking
            )
        )

        gatt.executeCommand(command) { result, error ->
            logger?.info("", "Set-tracker-parameters result: $result")

            if (error != null) {
                complete(error, false)
                return@executeCommand
            }

            // Reports true once the write finishes without error.
            complete(null, true)
        }
    }

    override fun setDfu(complete: (PPHTrackerError?) -> Unit) {
        // Connects again before the DFU command even if setupDevice already ran, using the same
        // gatt.
        PPHBleTrackerUtil().findTheBleTrackerDeviceAndConnect(
            config,
            context,
            activity,
            permissionManager,
            activityEventManager,
            gatt
        ) { findAndSubscribeError ->
            if (findAndSubscribeError != null) {
                // The labelled return leaves only this callback lambda, so neither the password
                // nor the DFU command is sent.
                complete(findAndSubscribeError)
                return@findTheBleTrackerDeviceAndConnect
            }

            logger?.info("", "Connect and subscribe to ble-device done for OTA")

            // Step 1: send password
            gatt.executeCommand(PPHSendPasswordCommand(
                PPHSendPasswordCommandParams(
                    passwordInHex = config.password!!
                )
            )) { _, error ->
                if (error != null) {
                    complete(error)
                    // A password error stops the chain before the DFU command is sent.
                    return@executeCommand
                }

                // Step 2: send dfu command
                gatt.executeCommand(PPHTempo4SetDfuModeCommand()) { _, error ->
                    logger?.error("", "execute DFU cmd: $error")
                    // WriteFailed is let through like success, so teardown still happens for it.
                    // Any other error aborts before teardown.
                    if (error != null && error != PPHTrackerError.WriteFailed) {
                        complete(error)
                        return@executeCommand
                    }

                    // Step 3: tear-down this current tracker
                    logger?.info("", "execute DFU done, tear down for OTA")
                    // Disconnects gatt before reporting success, so updateFirmware's OTA step
                    // starts with this connection closed.
                    tearDown()

                    complete(null)
                }
            }
        }
    }

    override fun getFirmwareVersion(complete: (PPHTrackerError?, String?) -> Unit) {
        val command = PPHGetFirmwareVersionCommand()

        // Sent on the current gatt with no connect or password step in this method.
        gatt.executeCommand(command) { result, error ->
            if (error != null) {
                logger?.error("", "Error during get-firmware-version: $error")
                // Like getMacAddress: an empty string on error, and "UNKNOWN" on success without
                // data.
                complete(error, "")
                return@executeCommand
            }

            logger?.info("", "Get-firmware-version result: $result")

            complete(null, result?.data ?: "UNKNOWN")
        }
    }

    override fun getBatteryLevel(complete: (PPHTrackerError?, PPHBatteryStatus?) -> Unit) {
        val command = PPHTempo4GetBatteryLevelCommand()

        // Sent on the current gatt with no connect or password step.
        gatt.executeCommand(command) { result, error ->
            if (error != null) {
                logger?.error("", "Error during get-battery-level: $error")
                complete(error, null)
                return@executeCommand
            }

            logger?.info("", "Get-battery-level result: $result")

            // The status may be null on success if the response carried no data.
            complete(null, result?.data)
        }
    }

    override fun showMessage(message: String, complete: (PPHTrackerError?) -> Unit) {
        // The message text goes into the command parameters unchanged.
        val command = PPHShowMessageCommand(PPHShowMessageCommandParams(message))

        // The result is logged before the error check, so failures are logged here too.
        gatt.executeCommand(command) { result, error ->
            logger?.info("", "Show-message result: $result")

            if (error != null) {
                complete(error)
                return@executeCommand
            }

            complete(null)
        }
    }

    override fun updateFirmware(
        deviceName: String,
        filePath: String,
        scanner: PPHBluetoothScanner,
        progress: (Int) -> Unit,
        complete: (PPHTrackerError?) -> Unit
    ) {
        // The OTA transfer starts only after setDfu has connected, switched the tracker with the
        // DFU command and torn down the connection. A setDfu error is passed to complete and no
        // OTA is started.
        setDfu { setDfuError ->
            if (setDfuError != null) {
                complete(setDfuError)
                return@setDfu
            }

            // Building a File does not touch the disk, so a bad path shows up only once Tempo4OTA
            // uses it.
            val file = File(filePath)

            // Progress and completion from the OTA are forwarded as they are.
            Tempo4OTA(activity).start(
                deviceName = "Dfu1963e",
                file = file,
                scanner = scanner,
                otaProgress = { percentage ->
                    progress(percentage)
                },
                complete = { error ->
                    complete(error)
                }
            )
        }
    }
}
