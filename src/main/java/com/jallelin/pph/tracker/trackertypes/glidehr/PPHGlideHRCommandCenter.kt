/*
 * Runs a queued sequence of Glide HR actions one step at a time, where each END dispatch takes the
 * next action from the array given to initActions. Once that array is used up, END stops the
 * subscription and the collected data is processed. Commands go out through the sender, and
 * replies come back through dispatchData as data-typed actions. Those replies are buffered until
 * their batch is complete, and each finished batch dispatches END. MVPA and steps history are
 * fetched one day at a time, and a day counts as closed once no packet has arrived for 300 ms. An
 * error cancels every pending timer; both errors and final results are reported through the
 * complete callback.
 */
package com.jallelin.pph.tracker.trackertypes.glidehr

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.toHexString
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * The complete callback gets an error with empty results, or a null error with processed
 * activities, or a null error with a device address string.
 */
internal class PPHGlideHRCommandCenter(
    gatt: PPHBluetoothGatt,
    config: PPHTrackerConfiguration,
    private val complete: (error: PPHTrackerError?, dailyActivities: List<Pair<PPHStepsData, PPHDailyActivityData>>,
                           deviceInfo: String) -> Unit) : PPHLoggable {
    private val listener: PPHGlideHRListener = PPHGlideHRListener(gatt, this)
    /**
     * The non-null assertion throws here if the configuration has no password, so the object is
     * never built and no command is sent.
     */
    private val sender: PPHGlideHRCommandSender = PPHGlideHRCommandSender(gatt, config.password!!, this)
    /**
     * Holds one entry per STEPS reply packet. Unlike the MVPA and history buffers, nothing in the
     * STEPS branch resets it.
     */
    private val stepData: MutableList<ByteArray> = mutableListOf()
    private var mvpaDays = 0
    private var mvpaIndex = 0
    private var stepsHistoryDays = 0
    private var stepsHistoryIndex = 0
    private var age: Int? = null
    private val processor: PPHGlideHRDataProcessor = PPHGlideHRDataProcessor(config)
    /**
     * This starts at construction time and is replaced only by an MVPA action's date before
     * processing.
     */
    private var now: Date = Date()
    private var stepDays = 0
    private var actions: Array<PPHGlideHRAction> = arrayOf()
    /**
     * This is the index of the action the next END will dispatch.
     */
    private var currentIndex = 0
    private var mvpaList: MutableList<MutableList<ByteArray>> = mutableListOf()
    private var stepsHistoryList: MutableList<MutableList<ByteArray>> = mutableListOf()
    private var currentMvpa: MutableList<ByteArray> = mutableListOf()
    private var currentStepsHistory: MutableList<ByteArray> = mutableListOf()
    private var macAddressData: ByteArray? = null
    private var delayTimer: Timer? = null

    /**
     * Only the queue position is reset here, not the collected buffers.
     */
    fun initActions(actions: Array<PPHGlideHRAction>) {
        this.actions = actions
        currentIndex = 0
    }

    /**
     * Handlers call back into dispatch to raise END. Timer callbacks also call dispatch, but from
     * their own Timer threads.
     */
    fun dispatch(action: PPHGlideHRAction) {
        when (action.type) {
            ActionType.START -> {
                logInfo("Dispatching .start")
                listener.startSubscribe()
            }

            ActionType.DELAY -> {
                val delayAction = action as PPHGlideHRDelayAction
                // Each DELAY gets its own Timer, which the task cancels after firing. The timer is
                // kept in delayTimer so that ERROR can cancel it before it fires.
                val timer = Timer()
                delayTimer = timer
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        dispatch(PPHGlideHRAction(ActionType.END))
                    }
                }, delayAction.timeInMilliseconds)
            }

            ActionType.PWD -> {
                logInfo("Dispatching .password")
                sender.sendPassword()
            }

            ActionType.MAC_ADDRESS -> {
                sender.sendMacAddressCommand()
            }

            ActionType.TIME -> {
                val timeAction = action as PPHGlideHRTimeAction
                logInfo("Dispatching .time for date: ${timeAction.date}")
                sender.sendTimeCommand(timeAction.date)
            }

            ActionType.PROFILE -> {
                val profileAction = action as PPHGlideHRProfileAction
                logInfo("Dispatching .profile for age: ${profileAction.age}")
                sender.sendProfileCommand(
                    profileAction.gender,
                    profileAction.age,
                    profileAction.height,
                    profileAction.weight
                )
            }

            ActionType.STEPS -> {
                val stepsAction = action as PPHGlideHRStepsAction
                stepDays = stepsAction.days
                logInfo("Dispatching .steps for days: $stepDays")
                sender.sendStepsCommand(stepsAction.days)
            }

            ActionType.MVPA -> {
                // Resets the per-day buffers and starts again from day 0.
                mvpaList = mutableListOf()
                currentMvpa = mutableListOf()
                mvpaIndex = 0
                val mvpaAction = action as PPHGlideHRMvpasAction
                mvpaDays = mvpaAction.days
                age = mvpaAction.age
                now = mvpaAction.now
                logInfo("Dispatching .mvpa for days: $mvpaDays, age: $age")
                sender.sendMvpaCommand(mvpaDays, mvpaIndex)
            }

            // dispatchData always sets data, so the non-null assertion holds for the data types
            // routed through it.
            ActionType.STEP_DATA -> {
                didReceiveStepData(action.data!!)
            }

            ActionType.MVPA_DATA -> {
                didReceiveMvpaData(action.data!!)
            }

            ActionType.STEPS_HISTORY -> {
                val stepsAction = action as PPHGlideHRStepsHistoryAction
                stepsHistoryDays = stepsAction.days
                currentStepsHistory = mutableListOf()
                stepsHistoryList = mutableListOf()
                stepsHistoryIndex = 0
                logInfo("Dispatching .stepsHistory for days: $stepsHistoryDays")
                sender.sendStepsHistoryCommand(stepsHistoryIndex)
            }

            ActionType.STEPS_HISTORY_DATA -> {
                didReceiveStepsHistoryData(action.data!!)
            }

            ActionType.MAC_ADDRESS_DATA -> {
                // The data is passed on even when null, and processMacAddress decides whether it
                // can be parsed.
                didReceiveMacAddress(action.data)
            }

            // Pending timers are cancelled, subscription stops and the caller gets the error with
            // no activities and empty device info.
            ActionType.ERROR -> {
                logError("Dispatching .error: ${action.error}")
                delayTimer?.cancel()
                mvpaTimer?.cancel()
                stepsHistoryTimer?.cancel()
                listener.stopSubscribe()
                complete(action.error, emptyList(), "")
            }

            ActionType.END -> {
                // For example, with three queued actions the fourth END finds currentIndex 3,
                // which equals the size, so the run finishes.
                if (currentIndex < actions.size) {
                    logInfo("Dispatching next action: ${actions[currentIndex]}")
                    dispatch(actions[currentIndex])
                    currentIndex++
                } else {
                    logInfo("Finished dispatching, stopping subscription to listener.")
                    listener.stopSubscribe()
                    processDataIfNeeded()
                }
            }
        }
    }

    fun dispatchError(error: PPHTrackerError) {
        // Wraps the error in an ERROR action, so it goes through the same cancel-and-complete
        // path.
        val action = PPHGlideHRAction(ActionType.ERROR).apply { this.error = error }
        dispatch(action)
    }

    fun dispatchData(data: ByteArray, type: ActionType) {
        // Wraps the received bytes so the matching data branch buffers them.
        val action = PPHGlideHRAction(type).apply { this.data = data }
        dispatch(action)
    }

    fun dispatchEnd() {
        dispatch(PPHGlideHRAction(ActionType.END))
    }

    private fun didReceiveMacAddress(data: ByteArray?) {
        this.macAddressData = data
        // A single MAC address reply ends its step, whatever its content.
        dispatch(PPHGlideHRAction(ActionType.END))
    }

    private fun didReceiveStepData(data: ByteArray) {
        // Each packet counts as one day. With stepDays at 7, the seventh packet raises END. If no
        // STEPS action ran, stepDays is 0, so the first packet raises END.
        stepData.add(data)
        if (stepData.size >= stepDays) {
            dispatch(PPHGlideHRAction(ActionType.END))
        }
    }

    /**
     * At most one MVPA day timer is pending, because each packet replaces it.
     */
    private var mvpaTimer: Timer? = null
    private fun didReceiveMvpaData(data: ByteArray) {
        // Only the first ten packets of each day are logged.
        if (currentMvpa.size < 10) {
            logInfo("Sample HR Data: ${data.toHexString()}")
        }
        currentMvpa.add(data)
        // A day's packets are complete once none arrives for 300 ms
        mvpaTimer?.cancel()
        mvpaTimer = null
        // For example, packets at 0, 100 and 250 ms close the day at 550 ms. With mvpaDays at 3,
        // closing the day at index 2 raises the index to 3 and raises END. Closing an earlier day
        // requests the next one instead.
        val timer = Timer()
        mvpaTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                // This runs on the Timer's thread. Days are appended in request order, so
                // mvpaList[i] holds the packets for day index i.
                mvpaList.add(currentMvpa)
                currentMvpa = mutableListOf()
                mvpaIndex += 1
                if (mvpaIndex >= mvpaDays) {
                    dispatch(PPHGlideHRAction(ActionType.END))
                } else {
                    sender.sendMvpaCommand(mvpaDays, mvpaIndex)
                }
            }
        }, 300)

    }

    private var stepsHistoryTimer: Timer? = null
    private fun didReceiveStepsHistoryData(data: ByteArray) {
        if (currentStepsHistory.size < 10) {
            logInfo("Sample Steps Data: ${data.toHexString()}")
        }
        // Packets that fail the check are dropped but still restart the 300 ms timer below, so
        // they extend the current day.
        if (isStepHistoryData(data)) {
            currentStepsHistory.add(data)
        }
        stepsHistoryTimer?.cancel()
        stepsHistoryTimer = null
        val timer = Timer()
        stepsHistoryTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                stepsHistoryList.add(currentStepsHistory)
                currentStepsHistory = mutableListOf()
                stepsHistoryIndex += 1
                if (stepsHistoryIndex >= stepsHistoryDays) {
                    dispatch(PPHGlideHRAction(ActionType.END))
                } else {
                    sender.sendStepsHistoryCommand(stepsHistoryIndex)
                }
            }
        }, 300)
    }

    // Step history packets carry a zero in byte 6
    private fun isStepHistoryData(data: ByteArray): Boolean = data[6].toInt() == 0
    private fun processDataIfNeeded() {
        logInfo("Processing data")
        // With no data-producing action in the sequence, the caller gets success with empty
        // results.
        val needsProcessing = actions.any { it.type == ActionType.MVPA || it.type == ActionType.STEPS || it.type == ActionType.STEPS_HISTORY || it.type == ActionType.MAC_ADDRESS }
        if (!needsProcessing) {
            logInfo("No processing needed")
            complete(null, emptyList(), "")
            return
        }
        val needsMacAddress = actions.any {it.type == ActionType.MAC_ADDRESS}
        // A MAC address request takes precedence: the activity data is not processed even if STEPS
        // or MVPA also ran.
        if(needsMacAddress)
        {
            val address = processor.processMacAddress(macAddressData)
            if (address == null) {
                complete(PPHTrackerError.ParseFailed, emptyList(), "")
            } else {
                complete(null, emptyList(), address)
            }
            return
        }
        // The day count is stepDays, falling back to mvpaDays when no STEPS ran. age is set only
        // by MVPA; a sequence without it takes the configured age.
        val process = processor.processActivityRawData(if (stepDays == 0) mvpaDays else stepDays, age ?: processor.config.age, stepData, mvpaList, stepsHistoryList, now)
        // A null result from the processor is reported as a parse failure.
        if (process == null) {
            logError("Processing data error")
            complete(PPHTrackerError.ParseFailed, emptyList(), "")
        } else {
            logInfo("Processing data complete")
            complete(null, process, "")
        }
    }
}
