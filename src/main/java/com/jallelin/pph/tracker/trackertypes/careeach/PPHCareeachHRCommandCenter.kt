/*
 * Runs a queue of tracker actions over a Bluetooth GATT connection and collects what comes back.
 * The sender writes each command, and the listener reports notifications and failures back through
 * dispatchData, dispatchError and dispatchEnd. Each END moves the queue on by one action, so each
 * step starts only after the previous one has reported completion. Step chunks, per-day MVPA
 * groups and the MAC payload gather in shared fields. When the queue is exhausted,
 * processDataIfNeeded turns them into one complete callback; an ERROR reports immediately instead.
 */
package com.jallelin.pph.tracker.trackertypes.careeach

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.toHexString
import com.jallelin.pph.tracker.utils.toIntList
import java.util.Date
import java.util.Timer
import kotlin.concurrent.schedule

internal const val mvpaCharacteristicsId = "0000ffb5-0000-1000-8000-00805f9b34fb"
internal const val stepCharacteristicsId = "0000ffa5-0000-1000-8000-00805f9b34fb"

/**
 * complete receives an error or null, the step/activity pairs, and a MAC string. On every failure
 * path it gets an empty list and an empty string.
 */
class PPHCareeachHRCommandCenter(gatt: PPHBluetoothGatt, config: PPHTrackerConfiguration, private val complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>, String) -> Unit): PPHLoggable {
    private val listener: PPHCareeachHRListener = PPHCareeachHRListener(gatt, this)
    private val sender: PPHCareeachHRCommandSender =
        PPHCareeachHRCommandSender(gatt, config.password!!, this)
    private val stepData: MutableList<ByteArray> = mutableListOf()
    /**
     * Number of step chunks to wait for; stays 0 unless a STEPS action ran.
     */
    private var stepDays: Int = 0
    private var mvpaDays: Int = 0
    /**
     * Day currently being requested from the device; each MVPA command is sent with this index.
     */
    private var mvpaIndex: Int = 0

    private var mvpaList: MutableList<MutableList<ByteArray>> = mutableListOf()
    private var currentMvpa: MutableList<ByteArray> = mutableListOf()
    private var age: Int? = null
    private val processor: PPHCareeachHRDataProcessor = PPHCareeachHRDataProcessor(config)
    /**
     * Starts as construction time and is replaced by the MVPA action's own date before being
     * passed to the processor.
     */
    private var now: Date = Date()
    private var macAddressData: ByteArray? = null
    private var actions: Array<PPHCareeachHRAction> = listOf<PPHCareeachHRAction>().toTypedArray()
    /**
     * Index of the next queued action to run on END.
     */
    private var currentIndex: Int = 0
    /**
     * Only the DELAY timer is kept here, which is why ERROR can cancel it.
     */
    private var delayTimer: Timer? = null

    /**
     * Must be called before the first END is dispatched; an END on an empty queue goes straight to
     * processing.
     */
    fun initActions(actions: Array<PPHCareeachHRAction>) {
        this.actions = actions
        currentIndex = 0
    }

    fun dispatch(action: PPHCareeachHRAction) {
        when(action.type) {
            ActionType.START -> {
                logInfo("Dispatching .start")
                // START bypasses the queue and only sends the password; the queue moves only when
                // something later dispatches END.
                dispatch(PPHCareeachHRAction(ActionType.PWD))
            }
            ActionType.DELAY -> {
                val delayAction = action as PPHCareeachHRDelayAction
                val timer = Timer()
                delayTimer = timer
                // The task cancels its own timer so the timer thread stops after this single run,
                // then continues the queue with END.
                timer.schedule(delayAction.timeInMilliseconds) {
                    timer.cancel()
                    dispatch(PPHCareeachHRAction(ActionType.END))
                }
            }
            ActionType.PWD -> {
                logInfo("Dispatching .password")
                sender.sendPassword()
            }
            ActionType.MAC_ADDRESS -> {
                sender.getMacAddressCommand()
            }
            ActionType.TIME -> {
                val timeAction = action as PPHCareeachHRTimeAction
                logInfo("Dispatching .time for date: ${timeAction.date}")
                sender.sendTimeCommand(timeAction.date)
            }
            ActionType.PROFILE -> {
                val profileAction = action as PPHCareeachHRProfileAction
                logInfo("Dispatching .profile for age: ${profileAction.age}")
                sender.sendProfileCommand(profileAction.gender, profileAction.age, profileAction.height, profileAction.weight)
            }
            ActionType.STEPS -> {
                val stepsAction = action as PPHCareeachHRStepsAction
                stepDays = stepsAction.days
                logInfo("Dispatching .steps for days: $stepDays")
                sender.sendStepsCommand(stepCharacteristicsId, stepsAction.days, stepsAction.now)
            }
            ActionType.MVPA -> {
                // Clears the per-day groups from any earlier MVPA run before collecting new ones,
                // starting again from day 0.
                mvpaList = mutableListOf()
                currentMvpa = mutableListOf()
                mvpaIndex = 0
                val mvpaAction = action as PPHCareeachHRMvpasAction
                mvpaDays = mvpaAction.days
                age = mvpaAction.age
                now = mvpaAction.now
                // Subscribes first and sends the day-0 command 700 ms later from the timer's
                // thread, not the caller's.
                listener.startSubscribe(mvpaCharacteristicsId)
                val timer = Timer()
                timer.schedule(700) {
                    timer.cancel()
                    logInfo("Dispatching .mvpa for days: $mvpaDays, age: ${age.toString()}")
                    sender.sendMvpaCommand(mvpaCharacteristicsId, mvpaIndex)
                }
            }
            ActionType.TODAY_STEP_DATA -> {
                // Subscribes to the step characteristic and also counts this first payload as a
                // step chunk.
                listener.startSubscribe(stepCharacteristicsId)
                didReceiveStepData(action.data!!)
            }

            ActionType.STEP_DATA -> {
                didReceiveStepData(action.data!!)
            }

            ActionType.MVPA_DATA -> {
                didReceiveMvpaData(action.data!!)
            }

            ActionType.ERROR -> {
                logError("Dispatching .error: ${action.error.toString()}")
                delayTimer?.cancel()
                listener.stopSubscribe()
                // Reports empty results and does not advance the queue, and a pending delay is
                // cancelled, so no later action runs.
                complete(action.error, emptyList(), "")
            }
            ActionType.MAC_ADDRESS_DATA -> {
                didReceiveMacAddressData(action.data)
            }
            ActionType.END -> {
                // The action is dispatched before currentIndex is incremented. Example: with 3
                // queued actions, the fourth END finds 3 < 3 false and processes.
                if (currentIndex < actions.size) {
                    logInfo("Dispatching next action: ${actions[currentIndex]}")
                    dispatch(actions[currentIndex])
                    currentIndex += 1
                } else {
                    logInfo("Finished dispatching, stopping subscription to listener.")
                    processDataIfNeeded()
                }
            }
            else -> {}
        }
    }

    fun dispatchError(error: PPHTrackerError?) {
        val action = PPHCareeachHRAction(ActionType.ERROR)
        action.error = error
        dispatch(action)
    }

    fun dispatchData(data: ByteArray, type: ActionType) {
        val action = PPHCareeachHRAction(type)
        action.data = data
        dispatch(action)
    }

    fun dispatchEnd() {
        dispatch(PPHCareeachHRAction(ActionType.END))
    }

    private fun didReceiveStepData(data: ByteArray) {
        // Only the first ten chunks are logged, to keep the log short.
        if (stepData.size < 10) {
            logInfo("Sample Steps Data: ${toHexString(data)}")
        }
        stepData.add(data)
        // Example: with stepDays 3, the third chunk stops the subscription and ends the step
        // action. With stepDays 0, the first chunk ends it.
        if (stepData.size >= stepDays) {
            listener.stopSubscribe()
            dispatch(PPHCareeachHRAction(ActionType.END))
        }
    }

    private fun didReceiveMvpaData(data: ByteArray) {
        if (currentMvpa.size < 10) {
            logInfo("Sample HR Data: ${toHexString(data)}")
        }
        val dataToProcess: List<Int> = data.toIntList()
        // An empty or invalid payload aborts the whole run through ERROR rather than skipping the
        // point.
        if (!dataToProcess.any() || !processor.isValidMvpaPoint(dataToProcess)) {
            dispatchError(PPHTrackerError.ParseFailed)
            return
        }
        // An end point closes the current day: currentMvpa is added to mvpaList and the next day
        // is requested.
        if (processor.isMvpaEndPoint(dataToProcess)) {
            mvpaList.add(currentMvpa)
            mvpaIndex += 1
            // Example: with mvpaDays 2, the second end point makes mvpaIndex 2, so collection
            // stops and the queue advances.
            if (mvpaIndex >= mvpaDays) {
                listener.stopSubscribe()
                dispatchEnd()
                return
            }
            // Same 700 ms spacing as the first MVPA request, now for the next day's index.
            val timer = Timer()
            timer.schedule(700) {
                timer.cancel()
                sender.sendMvpaCommand(mvpaCharacteristicsId, mvpaIndex)
            }
            return
        }
        // A start point drops any points gathered since the last reset, so a group begins at its
        // start point.
        if (processor.isMvpaStartPoint(dataToProcess)) {
            currentMvpa = mutableListOf()
        }
        currentMvpa.add(data)
    }

    private fun didReceiveMacAddressData(data: ByteArray?) {
        macAddressData = data
        dispatch(PPHCareeachHRAction(ActionType.END))
    }

    private fun processDataIfNeeded() {
        // With none of MVPA, STEPS or MAC_ADDRESS queued, the run succeeds with empty results.
        var stepsOrMvpaOrMacAddressSupported = false
        for (action in actions) {
            if ((action.type == ActionType.MVPA || action.type == ActionType.STEPS || action.type == ActionType.MAC_ADDRESS)) {
                stepsOrMvpaOrMacAddressSupported = true
                break
            }
        }
        if (!stepsOrMvpaOrMacAddressSupported) {
            logInfo("No processing needed")
            complete(null, emptyList(), "")
            return
        }

        var isMacAddress = false
        for (action in actions) {
            if ((action.type == ActionType.MAC_ADDRESS)) {
                isMacAddress = true
                break
            }
        }
        // A queued MAC_ADDRESS takes precedence, so step and MVPA data are not processed even if
        // they were also requested.
        if (isMacAddress) {
            val receivedMacAddress = processor.processMacAddress(macAddressData)
            if (receivedMacAddress == null) {
                complete(PPHTrackerError.ParseFailed, emptyList(), "")
            } else {
                complete(null, emptyList(), receivedMacAddress)
            }
            return
        }

        // Step days win when set. Example: stepDays 0 and mvpaDays 7 gives 7.
        val days = if (stepDays == 0) mvpaDays else stepDays
        // age is set by an MVPA action; without one the configured age stands in.
        val result = processor.processActivityRawData(days, age ?: processor.config.age, stepData, mvpaList, now)
        // A null result from the processor is reported as ParseFailed.
        if (result != null) {
            logInfo("Processing data complete")
            complete(null, result, "")
            return
        }
        logError("Processing data error")
        complete(PPHTrackerError.ParseFailed, emptyList(), "")
    }

}
