/*
 * Drives a queued sequence of tracker actions over one Bluetooth connection and reports the
 * outcome through the complete callback. initActions loads the queue, and every END action
 * dispatches the next queued action. END itself comes from a DELAY timer, from the sender after a
 * confirmed TIME or PROFILE write, or from the data handlers once enough step, MVPA or MAC packets
 * have arrived. Incoming packets are buffered in this class and, once the queue is exhausted,
 * handed to the data processor. An ERROR dispatched at any point cancels pending timers, stops the
 * subscription and reports the error instead.
 */
package com.jallelin.pph.tracker.trackertypes.tempox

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
 * complete receives an error or null, the paired step and daily activity results, and a MAC
 * address string; the error and no-processing paths pass an empty list and an empty string.
 */
class PPHTempoXCommandCenter(gatt: PPHBluetoothGatt, config: PPHTrackerConfiguration,
                                      private val complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>, String) -> Unit) : PPHLoggable {
    private val listener: PPHTempoXListener
    private val sender: PPHTempoXCommandSender

    /**
     * One entry per step packet received; its size is compared with stepDays to decide when the
     * steps phase ends.
     */
    private val stepData: MutableList<ByteArray> = mutableListOf()
    /**
     * One inner list per finished MVPA day, appended in request order starting at day 0.
     */
    private var mvpaList: MutableList<List<ByteArray>> = mutableListOf()
    /**
     * Packets of the MVPA day currently being received, moved into mvpaList when that day goes
     * quiet.
     */
    private var currentMvpa: MutableList<ByteArray> = mutableListOf()
    private var stepDays = 0
    private var mvpaDays = 0
    /**
     * Day index of the MVPA request in flight, also the number of days already finished.
     */
    private var mvpaIndex = 0
    private val processor: PPHTempoXDataProcessor
    private var age: Int? = null
    private var now = Date()
    private var macAddressData: ByteArray? = null
    /**
     * Position in actions of the next action an END will dispatch.
     */
    private var currentIndex = 0
    private var mvpaTimer: Timer? = null
    private var delayTimer: Timer? = null

    private var actions: Array<PPHTempoXAction> = arrayOf()

    init {
        listener = PPHTempoXListener(gatt, this)
        // The !! makes construction throw when the configuration has no password.
        sender = PPHTempoXCommandSender(gatt, config.password!!,this)
        processor = PPHTempoXDataProcessor(config)
    }

    /**
     * Rewinds to the first action; nothing is sent until an END is dispatched.
     */
    fun initActions(actions: Array<PPHTempoXAction>) {
        this.actions = actions
        currentIndex = 0
    }

    fun dispatch(action: PPHTempoXAction) {
        when (action.type) {
            ActionType.START -> {
                this.logInfo("Dispatching .start")
                this.listener.startSubscribe()
            }
            ActionType.PWD -> {
                this.logInfo("Dispatching .password")

                this.sender.sendPassword()
            }
            ActionType.MAC_ADDRESS -> {
                this.sender.sendMacAddressCommand()
            }
            ActionType.TIME -> {
                // The action must be the matching subclass, otherwise the cast throws
                // ClassCastException; the same holds for the other casts below.
                action as PPHTempoXTimeAction
                this.logInfo("Dispatching .time for date: ${action.date}")
                this.sender.sendTimeCommand(action.date)
            }
            ActionType.PROFILE -> {
                action as PPHTempoXProfileAction
                this.logInfo("Dispatching .profile for age: ${action.age}")

                this.sender.sendProfileCommand(action.gender, action.age, action.height, action.weight)
            }
            ActionType.STEPS -> {
                action as PPHTempoXStepsAction
                // Stored so didReceiveStepData knows how many packets complete the steps phase.
                this.stepDays = action.days
                this.logInfo("Dispatching .steps for days: ${this.stepDays}")

                this.sender.sendStepsCommand(action.days)
            }
            ActionType.MVPA -> {
                // Buffers are reset so one MVPA request starts with empty per-day lists at day 0.
                this.mvpaList = mutableListOf()
                this.currentMvpa = mutableListOf()
                this.mvpaIndex = 0
                action as PPHTempoXMvpasAction
                this.mvpaDays = action.days
                this.age = action.age
                this.now = action.now
                this.logInfo("Dispatching .mvpa for days: ${this.mvpaDays}, age: ${this.age}")

                // Only day 0 is requested here; later days are requested by the silence timer in
                // didReceiveMvpaData.
                this.sender.sendMvpaCommand(this.mvpaDays, this.mvpaIndex)
            }
            ActionType.STEP_DATA -> {
                // Data actions must carry a payload; the !! throws when it is missing.
                this.didReceiveStepData(action.data!!)
            }
            ActionType.MVPA_DATA -> {
                this.didReceiveMvpaData(action.data!!)
            }
            ActionType.MAC_ADDRESS_DATA -> {
                this.didReceiveMacAddress(action.data)
            }
            ActionType.ERROR -> {
                this.logError("Dispatching .error: ${action.error}")

                this.delayTimer?.cancel()
                this.mvpaTimer?.cancel()
                this.listener.stopSubscribe()
                // An error ends the run with empty results, and pending timers are cancelled so no
                // further queued actions are dispatched.
                this.complete(action.error, listOf(), "")
            }
            ActionType.END -> {
                // Dispatches the action at currentIndex before advancing. With a queue of [START,
                // PWD, TIME], the first END dispatches START and sets currentIndex to 1; the
                // fourth END finds currentIndex 3 equal to the size, stops the subscription and
                // processes the buffers.
                if (currentIndex < this.actions.size) {
                    this.logInfo("Dispatching next action: ${this.actions[currentIndex]}")
                    dispatch(this.actions[currentIndex])
                    currentIndex += 1
                } else {
                    this.logInfo("Finished dispatching, stopping subscription to listener.")
                    this.listener.stopSubscribe()

                    this.processDataIfNeeded()
                }
            }
            ActionType.DELAY -> {
                action as PPHTempoXDelayAction
                // The timer is kept in delayTimer so an ERROR can cancel it before it fires; after
                // firing it cancels itself and dispatches END from the timer thread.
                val timer = Timer()
                this.delayTimer = timer
                timer.schedule(object: TimerTask() {
                    override fun run() {
                        timer.cancel()
                        this@PPHTempoXCommandCenter.dispatch(PPHTempoXAction(ActionType.END))
                    }
                }, action.timeInMilliseconds)
            }
        }
    }

    fun dispatchError(error: PPHTrackerError) {
        val action = PPHTempoXAction(ActionType.ERROR)
        action.error = error
        this.dispatch(action)
    }

    fun dispatchData(data: ByteArray, type: ActionType) {
        val action = PPHTempoXAction(type)
        action.data = data
        this.dispatch(action)
    }

    fun dispatchEnd() {
        this.dispatch(PPHTempoXAction(ActionType.END))
    }

    private fun didReceiveStepData(data: ByteArray) {
        // Only the first ten packets are logged, to keep long transfers out of the log.
        if(this.stepData.size < 10) this.logInfo("Sample Steps Data: ${data.toHexString()}")
        this.stepData.add(data)

        // With stepDays 7 the seventh packet dispatches END; if stepDays is still 0 the first
        // packet already does.
        if (this.stepData.size >= this.stepDays) {
            this.dispatch(PPHTempoXAction(ActionType.END))
        }
    }

    private fun didReceiveMvpaData(data: ByteArray) {
        if(this.currentMvpa.size < 10) this.logInfo("Sample HR Data: ${data.toHexString()}")
        this.currentMvpa.add(data)

        // Every packet restarts a 300 ms silence window, and a day counts as complete only when no
        // further packet arrives within it.
        this.mvpaTimer?.cancel()
        this.mvpaTimer = null
        val timer = Timer()
        this.mvpaTimer = timer
        timer.schedule(object: TimerTask() {
            override fun run() {
                timer.cancel()
                this@PPHTempoXCommandCenter.mvpaList.add(this@PPHTempoXCommandCenter.currentMvpa)
                this@PPHTempoXCommandCenter.currentMvpa = mutableListOf()

                // With mvpaDays 2: after day 0 goes quiet the index becomes 1 and day 1 is
                // requested; after day 1 goes quiet it becomes 2 and END is dispatched.
                this@PPHTempoXCommandCenter.mvpaIndex += 1
                if (this@PPHTempoXCommandCenter.mvpaIndex >= this@PPHTempoXCommandCenter.mvpaDays) {

                    this@PPHTempoXCommandCenter.dispatch(PPHTempoXAction(ActionType.END))
                }
                else {
                    this@PPHTempoXCommandCenter.sender.sendMvpaCommand(this@PPHTempoXCommandCenter.mvpaDays, this@PPHTempoXCommandCenter.mvpaIndex)
                }
            }
        }, 300)
    }

    private fun didReceiveMacAddress(data: ByteArray?) {
        // Stored as received, even when null; processMacAddress decides whether it yields an
        // address.
        this.macAddressData = data
        this.dispatch(PPHTempoXAction(ActionType.END))
    }

    private fun processDataIfNeeded() {
        this.logInfo("Processing data")

        // A queue without any data-fetching action finishes successfully with empty results.
        val needProcessing = this.actions.any { it.type == ActionType.MVPA || it.type == ActionType.STEPS || it.type == ActionType.MAC_ADDRESS }
        if (!needProcessing) {
            this.logInfo("No processing needed")
            this.complete(null, listOf(), "")

            return
        }

        // A queued MAC_ADDRESS takes precedence: the run reports only the address, and any step or
        // MVPA buffers are not processed.
        val hasMacAddress = this.actions.any { it.type == ActionType.MAC_ADDRESS }
        if (hasMacAddress) {
            val macAddress = this.processor.processMacAddress(this.macAddressData)
            if (macAddress == null) {
                this.complete(PPHTrackerError.ParseFailed, listOf(), "")
            } else {
                this.complete(null, listOf(), macAddress)
            }

            return
        }

        // Step days win when set; with stepDays 0 and mvpaDays 7, seven days are processed.
        val days = if (this.stepDays == 0) this.mvpaDays else this.stepDays
        // age is set by an MVPA action; without one the configured age stands in.
        val data = this.processor.processActivityRawData(days, this.age ?: this.processor.config.age, this.stepData, this.mvpaList, this.now)

        // A null from the processor is reported as ParseFailed with empty results.
        if (data == null) {
            this.logError("Processing data error")
            this.complete(PPHTrackerError.ParseFailed, listOf(), "")
        } else {
            this.logInfo("Processing data complete")
            this.complete(null, data, "")
        }
    }
}
