/*
 * Drives the tracker through the IPPHBleTracker calls by building a new command center for each
 * call, loading it with an ordered array of actions and dispatching START. Each command action is
 * preceded by a delay action, and the command center runs them in array order. Only config
 * connects first; it then fetches a server timestamp before queuing the password, profile and time
 * steps. The other calls reuse the same gatt without connecting. Results and errors reach the
 * caller through the completion handed to the command center.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit

import android.bluetooth.BluetoothDevice

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.PPHTimeService
import com.jallelin.pph.tracker.coreble.IPPHBleTracker
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError

import java.util.Date
import java.util.Timer
import java.util.TimerTask

class PPHAxtroFitTracker(
    private val gatt: PPHBluetoothGatt,
    private val device: BluetoothDevice,
    private val config: PPHTrackerConfiguration
    ) : IPPHBleTracker, PPHLoggable {

    /**
     * Replaced by each operation, so it refers only to the sequence started last; null before the
     * first call.
     */
    private var commandCenter: PPHAxtroFitCommandCenter? = null

    override fun config(complete: (PPHTrackerError?) -> Unit) {
        // A connection error is passed to complete, and nothing else is set up.
        gatt.connectPeripheral(this.device) { e ->

            if (e != null) {
                complete(e)
                return@connectPeripheral
            }

            // Steps and MAC address are ignored here; only the error, or null for success, reaches
            // the caller.
            this.commandCenter = PPHAxtroFitCommandCenter(gatt, this.config) { e, _, _ ->
                if (e == null) {
                    logInfo("Setting profile: success")
                }
                else {
                    logError("Setting profile: error $e")
                }

                complete(e)
            }

            logInfo("Setting profile: age is ${this.config.age}")

            // serverTimeUrl must be set in the config; the !! throws if it is null.
            PPHTimeService(this.config.serverTimeUrl!!)
                .getTimeStamp { ts ->

                    ts?.let {
                        // The timestamp received is passed unchanged as the TIME action's value,
                        // after the password and profile steps.
                        this.commandCenter!!.initActions(
                            arrayOf(
                                PPHAxtroFitDelayAction(1800),
                                PPHAxtroFitAction(actionType = ActionType.PWD),
                                PPHAxtroFitDelayAction(1800),
                                PPHAxtroFitProfileAction(
                                    gender = this.config.gender.value,
                                    age= this.config.age,
                                    height = this.config.height,
                                    weight = this.config.weight),
                                PPHAxtroFitDelayAction(1800),
                                PPHAxtroFitTimeAction(ts)
                            )
                        )

                        this.commandCenter!!.dispatch(PPHAxtroFitAction(ActionType.START))

                    } ?: complete(PPHTrackerError.ServerTimeNotAvailable)
                }
        }
    }

    override fun getStepsAndMvpaData(
        days: Int,
        now: Date,
        complete: (
            error: PPHTrackerError?,
            stepsAndActivities: List<Pair<PPHStepsData, PPHDailyActivityData>>,
            macAddress: String) -> Unit
    ) {
        // No connect call is made here, unlike in config.
        this.commandCenter = PPHAxtroFitCommandCenter(this.gatt, this.config, complete)

        this.commandCenter!!.initActions(arrayOf(
            PPHAxtroFitDelayAction(1800),
            PPHAxtroFitAction(ActionType.PWD),
            PPHAxtroFitDelayAction(1800),
            PPHAxtroFitTodayStepsAction(days),
            PPHAxtroFitDelayAction(1800),
            PPHAxtroFitMvpasAction(days, this.config.age, now),
        ))

        this.commandCenter!!.dispatch(PPHAxtroFitAction(ActionType.START))
    }

    override fun getMacAddress(complete: (
        error: PPHTrackerError?,
        stepsAndActivities: List<Pair<PPHStepsData, PPHDailyActivityData>>,
        macAddress: String) -> Unit) {

        this.commandCenter = PPHAxtroFitCommandCenter(this.gatt, this.config, complete)

        this.commandCenter!!.initActions(arrayOf(
            PPHAxtroFitDelayAction(1500),
            PPHAxtroFitAction(ActionType.PWD),
            PPHAxtroFitDelayAction(1500),
            PPHAxtroFitAction(ActionType.MAC_ADDRESS),
        ))

        this.commandCenter!!.dispatch(PPHAxtroFitAction(ActionType.START))
    }

    override fun setTime(timestamp: Int, complete: (
        error: PPHTrackerError?,
        stepsAndActivities: List<Pair<PPHStepsData, PPHDailyActivityData>>,
        macAddress: String) -> Unit) {

        this.commandCenter = PPHAxtroFitCommandCenter(this.gatt, this.config, complete)

        // Only a delay and the time command are queued; there is no password step here.
        this.commandCenter!!.initActions(arrayOf(
            PPHAxtroFitDelayAction(1800),
            PPHAxtroFitTimeAction(timestamp)
        ))

        this.commandCenter!!.dispatch(PPHAxtroFitAction(ActionType.START))
    }

    override fun disconnect() {
        // A new Timer is made for each call. The task cancels its own timer before disconnecting
        // so the timer thread can end, and it runs after 1500 ms.
        val timer = Timer()

        val delayedBtDisconnectTask = object : TimerTask() {
            override fun run() {
                timer.cancel()
                gatt.disconnect()
            }
        }

        timer.schedule(delayedBtDisconnectTask, 1500)
    }

}
