/*
 * Runs a queue of actions against the tracker over Bluetooth, collects the step, heart-rate and
 * MAC address replies, and reports a single result through the complete callback. The queue moves
 * forward only on END. Each END dispatches the next queued action. A command whose reply comes
 * later causes its own END once the reply is handled, from a write callback, a received-data
 * action or a timer. Step and heart-rate packets build up in lists shared between actions, and
 * when the queue runs out they go to the processor. An ERROR at any point cancels pending timers,
 * stops the subscription and completes with empty results. Because of the timers, dispatch can
 * also run on Timer threads.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit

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

class PPHAxtroFitCommandCenter(
    gatt: PPHBluetoothGatt,
    config: PPHTrackerConfiguration,
    private val complete: (
        error: PPHTrackerError?,
        data: List<Pair<PPHStepsData, PPHDailyActivityData>>,
        macAddress: String
    ) -> Unit
) : PPHLoggable {

    private val listener = PPHAxtroFitListener(gatt, this)
    /**
     * config.password!! throws during construction when the configuration has no password.
     */
    private val sender = PPHAxtroFitCommandSender(gatt, config.password!!, this)
    /**
     * One raw reply per requested steps day, in request order. This list is never cleared, so it
     * keeps every reply across queues.
     */
    private val stepData = mutableListOf<ByteArray>()
    /**
     * Heart-rate packets grouped by day: each inner list holds the packets for one mvpaIndex,
     * closed after a 1.5 s gap with no new packet.
     */
    private var mvpaList = mutableListOf<MutableList<ByteArray>>()
    private var currentMvpa = mutableListOf<ByteArray>()
    private val processor = PPHAxtroFitDataProcessor(config)
    /**
     * Index of the queued action that the next END dispatches.
     */
    private var currentIndex = 0
    private var macAddressData: ByteArray? = null

    /**
     * Replaced by each MVPA action and passed to the processor as the reference time.
     */
    private var now = Date()
    private var actions = arrayOf<PPHAxtroFitAction>()
    /**
     * Set only by an MVPA action; activity processing unwraps it with !!, so it needs an MVPA
     * action in the queue.
     */
    private var age: Int? = null
    /**
     * Stays 0 until a TODAY_STEPS action; 0 makes processing use mvpaDays instead.
     */
    private var stepDays: Int = 0
    private var currentDay: Int = 0
    private var mvpaDays: Int = 0
    private var mvpaIndex: Int = 0
    /**
     * Quiet-period timer restarted by each heart-rate packet.
     */
    private var mvpaTimer: Timer? = null
    /**
     * Holds only the latest DELAY timer, so that ERROR can cancel it.
     */
    private var delayTimer: Timer? = null

    /**
     * Only the queue and its index are reset. Collected data and the steps day counter carry over.
     */
    fun initActions(actions: Array<PPHAxtroFitAction>) {
        this.actions = actions
        this.currentIndex = 0
    }

    /**
     * TIME and PROFILE receive their END from the sender's write callback. The *_DATA actions send
     * END after their reply is stored.
     */
    fun dispatch(action: PPHAxtroFitAction) {
        when (action.type) {
            ActionType.START -> {
                logInfo("Dispatching .start")
                listener.startSubscribe()
            }
            ActionType.PWD -> {
                logInfo("Dispatching .password")
                sender.sendPassword()
            }
            ActionType.MAC_ADDRESS -> {
                sender.sendMacAddressCommand()
            }
            ActionType.MAC_ADDRESS_DATA -> {
                didReceiveMacAddress(action.data)
            }
            ActionType.TIME -> {
                // Each cast throws ClassCastException if an action of this type is not the
                // matching subclass.
                val timeAction = action as PPHAxtroFitTimeAction
                logInfo("Dispatching .time for date: ${timeAction.date}")
                sender.sendTimeCommand(timeAction.date)
            }
            ActionType.PROFILE -> {
                val profileAction = action as PPHAxtroFitProfileAction
                logInfo("Dispatching .profile for age: ${profileAction.age}")
                sender.sendProfileCommand(
                    profileAction.gender, profileAction.age,
                    profileAction.height, profileAction.weight
                )
            }
            ActionType.TODAY_STEPS -> {
                logInfo("Dispatching .todaySteps")
                val stepsAction = action as PPHAxtroFitTodayStepsAction
                stepDays = stepsAction.days
                logInfo("Dispatching .steps for days: $stepDays")
                // The first request is for currentDay. Each later day is requested from
                // didReceiveTodayStepsData.
                sender.sendStepsCommand(currentDay)
            }
            ActionType.TODAY_STEPS_DATA -> {
                didReceiveTodayStepsData(action.data!!)
            }
            ActionType.MVPA -> {
                // Collected heart-rate packets are cleared and the days start again from index 0.
                mvpaList = mutableListOf()
                currentMvpa = mutableListOf()
                mvpaIndex = 0
                val mvpaAction = action as PPHAxtroFitMvpasAction
                mvpaDays = mvpaAction.days
                age = mvpaAction.age
                now = mvpaAction.now
                logInfo("Dispatching .mvpa for days: $mvpaDays, age: $age")
                // Only index 0 is requested here. Later indexes are sent after the previous day's
                // packets go quiet.
                sender.sendMvpaCommand(mvpaDays, mvpaIndex)
            }
            ActionType.MVPA_DATA -> {
                didReceiveMvpaData(action.data!!)
            }
            // Stops listening and reports the error with empty results. Pending delay and
            // heart-rate timers are cancelled, so no further queued action is dispatched.
            ActionType.ERROR -> {
                logError("Dispatching .error: ${action.error}")
                delayTimer?.cancel()
                mvpaTimer?.cancel()
                listener.stopSubscribe()
                complete(action.error, listOf(), "")
            }
            ActionType.END -> {
                // Example: with 3 queued actions, successive ENDs dispatch actions[0], [1] and
                // [2]. The fourth END finds currentIndex 3 and finishes.
                if (currentIndex < actions.count()) {
                    logInfo("Dispatching next action: ${actions[currentIndex]}")
                    dispatch(actions[currentIndex])
                    currentIndex += 1
                } else {
                    logInfo("Finished dispatching, stopping subscription to listener.")
                    listener.stopSubscribe()
                    // Results are delivered only from this branch or from ERROR.
                    processDataIfNeeded()
                }
            }
            ActionType.DELAY -> {
                val delayAction = action as PPHAxtroFitDelayAction
                // A new Timer per delay. When it fires, END runs on that timer's thread.
                val timer = Timer()
                delayTimer = timer
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // Cancelling inside run lets the timer's background thread exit after this
                        // single task.
                        timer.cancel()
                        this@PPHAxtroFitCommandCenter.dispatch(
                            PPHAxtroFitAction(
                                ActionType.END
                            ))
                    }
                }, delayAction.timeInMilliseconds)
            }
        }
    }

    fun dispatchError(error: PPHTrackerError?) {
        val action = PPHAxtroFitAction(ActionType.ERROR)
        action.error = error
        dispatch(action)
    }

    /**
     * The caller picks the *_DATA type, so received bytes reach the same dispatch path as
     * commands.
     */
    fun dispatchData(data: ByteArray, type: ActionType) {
        val action = PPHAxtroFitAction(type)
        action.data = data
        dispatch(action)
    }

    fun dispatchEnd() {
        dispatch(PPHAxtroFitAction(ActionType.END))
    }

    private fun didReceiveMacAddress(data: ByteArray?) {
        // Kept raw and parsed only when the queue finishes. A null reply is stored as is and makes
        // parsing fail later.
        macAddressData = data
        dispatch(PPHAxtroFitAction(ActionType.END))
    }

    private fun didReceiveTodayStepsData(data: ByteArray) {
        // Only the first 10 packets are logged.
        if (stepData.count() < 10) logInfo("Sample Steps Data: ${data.toHexString()}")
        stepData.add(data)
        // Example: with stepDays 3 and currentDay 0, the replies for days 0 and 1 schedule
        // requests for days 1 and 2. The reply for day 2 fails 2 < 2 and sends END.
        if (currentDay < stepDays - 1) {
            currentDay += 1
            val timer = Timer()
            // A separate 500 ms timer spaces out the step requests.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    sender.sendStepsCommand(currentDay)
                }
            }, 500)
        } else {
            dispatch(PPHAxtroFitAction(ActionType.END))
        }
    }

    private fun didReceiveMvpaData(data: ByteArray) {
        if (currentMvpa.count() < 10) logInfo("Sample HR Data: ${data.toHexString()}")
        currentMvpa.add(data)
        // Cancelling the previous timer means only the last packet's timer fires. A day counts as
        // complete after 1.5 s without a packet. The timer starts only when a packet arrives.
        mvpaTimer?.cancel()
        mvpaTimer = null
        val timer = Timer()
        mvpaTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                mvpaList.add(currentMvpa)
                currentMvpa = mutableListOf()
                mvpaIndex += 1
                // Example: with mvpaDays 2, day 0 going quiet gives index 1, which is below 2, so
                // the next command is sent. Day 1 going quiet gives index 2, which is at least 2,
                // so END follows.
                if (mvpaIndex >= mvpaDays) {
                    dispatch(PPHAxtroFitAction(ActionType.END))
                } else {
                    sender.sendMvpaCommand(mvpaDays, mvpaIndex)
                }
            }
        }, 1500)
    }

    private fun processDataIfNeeded() {
        logInfo("Processing data")
        // A queue without MVPA or MAC_ADDRESS completes with empty data, even if step replies were
        // collected.
        val needsProcessing = actions.any { it.type == ActionType.MVPA || it.type == ActionType.MAC_ADDRESS }
        if (!needsProcessing) {
            logInfo("No processing needed")
            complete(null, listOf(), "")
            return
        }
        // When MAC_ADDRESS is queued, only the address is reported and activity data is ignored.
        val isMac = actions.any { it.type == ActionType.MAC_ADDRESS }
        if (isMac) {
            val mac = processor.processMacAddress(macAddressData)
            if (mac == null) {
                complete(PPHTrackerError.ParseFailed, listOf(), "")
            } else {
                complete(null, listOf(), mac)
            }
            return
        }

        // Uses stepDays when a steps action ran, otherwise mvpaDays.
        val days = if (stepDays == 0) mvpaDays else stepDays
        val processed = processor.processActivityRawData(days, this.age!!, stepData, mvpaList, now)
        if (processed == null) {
            logError("Processing data error")
            complete(PPHTrackerError.ParseFailed, listOf(), "")
        } else {
            logInfo("Processing data complete")
            complete(null, processed, "")
        }
    }
}
