/*
 * Runs a queue of tracker actions over a Bluetooth connection one at a time, collects the replies,
 * and reports the outcome through the complete callback. After initActions loads the queue, each
 * END action runs the next queued action, so a call to dispatchEnd starts the run and every
 * finished step chains to the next. The listener and sender are given this instance, and
 * dispatchData, dispatchEnd and dispatchError wrap incoming bytes, completion and failures as
 * actions for the same dispatch switch. Steps are requested one day at a time with a 500 ms pause
 * between requests. An MVPA day counts as closed once 500 ms pass without a packet. When the queue
 * is exhausted, the collected raw data goes to the processor, while an ERROR action ends the run
 * at once.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2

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
 * complete receives an error or null, the processed day pairs, and a MAC address string that is
 * empty unless MAC address processing succeeded.
 */
class PPHAxtroFit2CommandCenter(
    gatt: PPHBluetoothGatt,
    config: PPHTrackerConfiguration,
    private val complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>, String) -> Unit
): PPHLoggable {

    private val listener: PPHAxtroFit2Listener = PPHAxtroFit2Listener(gatt, this)
    /**
     * Construction throws if the configuration's password is null.
     */
    private val sender: PPHAxtroFit2CommandSender = PPHAxtroFit2CommandSender(gatt, config.password!!, this)

    // Action step containers
    private val stepData = mutableListOf<ByteArray>()
    /**
     * One inner list of packets per requested MVPA day, in request order.
     */
    private var mvpaList: MutableList<List<ByteArray>> = mutableListOf()
    /**
     * Defaults to construction time and is replaced by the MVPA action's date before processing.
     */
    private var now: Date

    // Processing
    private val processor: PPHAxtroFit2DataProcessor = PPHAxtroFit2DataProcessor(config)

    // Action queue
    private var actions: Array<PPHAxtroFit2Action> = arrayOf()
    /**
     * Index of the next queued action; only the END branch reads and advances it.
     */
    private var currentIndex: Int = 0
    private var currentDay: Int = 0 // Indicates the day for .steps
    private var stepDays: Int = 0 // How many days is the user asking for steps
    private var currentMvpa: MutableList<ByteArray> = mutableListOf() // Indicates the list of each mvpa data
    /**
     * Which MVPA day is being requested; reaching mvpaDays ends the MVPA step.
     */
    private var mvpaIndex: Int = 0
    private var mvpaDays: Int = 0 // How many days is the user asking for mvpa
    private var age: Int? = null // Needed to process the data, will be set when dispatching .mvpa
    /**
     * Restarted by every MVPA packet so that only a quiet period closes a day; the ERROR branch
     * cancels it.
     */
    private var mvpaTimer: Timer? = null
    /**
     * Kept only so the ERROR branch can cancel a pending delay.
     */
    private var delayTimer: Timer? = null

    // MAC Address Data
    private var macAddressData: ByteArray? = null

    init {
        now = Date()
    }

    // Public
    fun initActions(actions: Array<PPHAxtroFit2Action>) {
        // Only the queue and its position are reset here; stepData keeps whatever it already
        // holds.
        this.actions = actions
        currentIndex = 0
    }

    fun dispatch(action: PPHAxtroFit2Action) {
        when(action.type) {
            ActionType.START -> {
                logInfo("Dispatching .start")
                // Subscribing is the only work in this branch.
                listener.startSubscribe()
            }
            ActionType.PWD -> {
                logInfo("Dispatching .password")
                sender.sendPassword()
            }
            ActionType.PROFILE -> {
                val profileAction = action as PPHAxtroFit2ProfileAction
                logInfo("Dispatching .profile for age: ${profileAction.age}")
                sender.sendProfileCommand(profileAction.gender, profileAction.age, profileAction.height, profileAction.weight)
            }
            ActionType.TIME -> {
                val timeAction = action as PPHAxtroFit2TimeAction
                logInfo("Dispatching .time for date: ${timeAction.date}")
                sender.sendTimeCommand(timeAction.date)
            }
            ActionType.STEPS -> {
                // Requests day 0; didReceiveStepData then asks for each later day until stepDays
                // replies have arrived.
                currentDay = 0
                stepDays = (action as PPHAxtroFit2StepsAction).days
                logInfo("Dispatching .steps for days: $stepDays")
                sender.sendStepsCommand(currentDay)
            }
            ActionType.STEP_DATA -> {
                didReceiveStepData(action.data!!)
            }
            ActionType.MVPA -> {
                // Collectors are cleared so that each MVPA action starts with empty day lists.
                mvpaList = mutableListOf()
                currentMvpa = mutableListOf()
                mvpaIndex = 0
                val mvpaAction = action as PPHAxtroFit2MvpasAction
                mvpaDays = mvpaAction.days
                // age is only set here; activity processing without an MVPA action takes the
                // configured age.
                age = mvpaAction.age
                now = mvpaAction.now
                logInfo("Dispatching .mvpa for days: $mvpaDays, age: $age")
                sender.sendMvpaCommand(mvpaDays, mvpaIndex)
            }
            ActionType.MVPA_DATA -> {
                didReceiveMvpaData(action.data!!)
            }
            ActionType.DELAY -> {
                val delayAction = action as PPHAxtroFit2DelayAction
                // The queue pauses for the given milliseconds, then an END from the timer's thread
                // resumes it.
                val timer = Timer()
                delayTimer = timer
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // Cancelling inside run stops this single-use timer's thread after it
                        // fires.
                        timer.cancel()
                        dispatch(PPHAxtroFit2Action(ActionType.END))
                    }
                }, delayAction.timeInMilliseconds)
            }
            ActionType.MAC_ADDRESS -> {
                sender.sendMacAddressCommand()
            }
            ActionType.MAC_ADDRESS_DATA -> {
                // The bytes may be null and are stored as-is for processMacAddress.
                didReceiveMacAddress(action.data)
            }
            ActionType.ERROR -> {
                logError("Dispatching .error: ${action.error}")
                delayTimer?.cancel()
                mvpaTimer?.cancel()
                listener.stopSubscribe()
                // An error ends the run at once: pending timers are cancelled, the remaining
                // actions are skipped and no data is returned.
                complete(action.error, listOf(), "")
            }
            ActionType.END -> {
                // With three queued actions, the first three END actions run indexes 0, 1 and 2,
                // and the fourth falls through to processing.
                if (currentIndex < actions.size) {
                    logInfo("Dispatching next action: ${actions[currentIndex]}")
                    dispatch(actions[currentIndex])
                    currentIndex += 1
                    return
                }
                logInfo("Finished dispatching, stopping subscription to listener.")
                // The subscription is stopped before processing, so no further replies arrive
                // while results are built.
                listener.stopSubscribe()

                processDataIfNeeded()
            }
        }
    }
    fun dispatchError(error: PPHTrackerError?) {
        val action = PPHAxtroFit2Action(ActionType.ERROR)
        action.error = error
        this.dispatch(action)
    }
    fun dispatchData(data: ByteArray, type: ActionType) {
        val action = PPHAxtroFit2Action(type)
        action.data = data
        this.dispatch(action)
    }
    fun dispatchEnd() {
        this.dispatch(PPHAxtroFit2Action(ActionType.END))
    }

    // Private
    private fun didReceiveStepData(data: ByteArray) {

        // Sampling is capped at the first 10 packets across all days.
        if (stepData.size < 10) {
            logInfo("Sample Steps Data: ${data.toHexString()}")
        }

        stepData.add(data)
        // Each reply counts as one day; with stepDays 3, the replies for days 0 and 1 each
        // schedule the next request, and the third reply ends the step. With stepDays 0 or 1, the
        // first reply ends it.
        if (currentDay < stepDays - 1) {
            currentDay += 1
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    sender.sendStepsCommand(currentDay)
                }
            }, 500)
            return
        }
        dispatch(PPHAxtroFit2Action(ActionType.END))
    }
    private fun didReceiveMvpaData(data: ByteArray) {
        // currentMvpa is replaced each day, so up to 10 packets are logged per day.
        if (currentMvpa.size < 10) {
            logInfo("Sample HR Data: ${data.toHexString()}")
        }

        currentMvpa.add(data)
        mvpaTimer?.cancel()
        mvpaTimer = null

        // A day's data is complete once no packet has arrived for 500 ms
        mvpaTimer = Timer().also { timer ->
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    // The packets gathered since the last quiet period become one day's entry.
                    mvpaList.add(currentMvpa)
                    currentMvpa = mutableListOf()

                    mvpaIndex += 1
                    // With mvpaDays 2, the first quiet period requests day 1 and the second
                    // dispatches END.
                    if (mvpaIndex >= mvpaDays) {
                        dispatch(PPHAxtroFit2Action(ActionType.END))
                    } else {
                        sender.sendMvpaCommand(mvpaDays, mvpaIndex)
                    }
                }
            }, 500)
        }
    }
    private fun didReceiveMacAddress(data: ByteArray?) {
        macAddressData = data

        dispatch(PPHAxtroFit2Action(ActionType.END))
    }
    private fun processDataIfNeeded() {
        logInfo("Processing data")
        // Results are built only if the queue contained an MVPA, STEPS or MAC_ADDRESS action.
        val processingNeeded = actions.firstOrNull { (it.type == ActionType.MVPA || it.type == ActionType.STEPS || it.type == ActionType.MAC_ADDRESS) } != null
        if (!processingNeeded) {
            logInfo("No processing needed")
            complete(null, listOf(), "")
        } else {
            // MAC_ADDRESS takes precedence, so activity data gathered in the same run is not
            // processed. Otherwise the day count is stepDays, or mvpaDays when stepDays is 0 (e.g.
            // 0 and 7 gives 7). The age is the MVPA action's, else the configured one.
            if (actions.firstOrNull { it.type == ActionType.MAC_ADDRESS } != null) {
                // MAC ADDRESS PROCESSING

                processor.processMacAddress(macAddressData)?.also { macAddress ->
                    complete(null, listOf(), macAddress)
                } ?: run {
                    // A null result from processMacAddress is reported as ParseFailed with an
                    // empty address.
                    complete(PPHTrackerError.ParseFailed, listOf(), "")
                }

            } else {
            // ACTIVITY PROCESSING

                processor.processActivityRawData(if (stepDays == 0) mvpaDays else stepDays, age ?: processor.config.age, stepData, mvpaList, now)?.also {
                    logInfo("Processing data complete")
                    complete(null, it, "")
                } ?: run {
                    logError("Processing data error")
                    // A null result from processActivityRawData is reported as ParseFailed with no
                    // pairs.
                    complete(PPHTrackerError.ParseFailed, listOf(), "")
                }
            }
        }
    }
}
