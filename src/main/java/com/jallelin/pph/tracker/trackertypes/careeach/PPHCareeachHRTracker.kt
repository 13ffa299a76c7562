/*
 * Drives a Bluetooth LE heart-rate tracker by turning each operation into a queue of actions run
 * by a command center. config connects to the device, fetches the server time, then queues profile
 * and time writes. The other operations do not connect; they build a fresh command center with
 * their own queue. Every queue is started by dispatching a START action, and its completion
 * callback receives an error, results and a MAC address.
 */
package com.jallelin.pph.tracker.trackertypes.careeach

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

internal class PPHCareeachHRTracker(
    internal val gatt: PPHBluetoothGatt,
    private val device: BluetoothDevice,
    internal val config: PPHTrackerConfiguration
) : IPPHBleTracker, PPHLoggable {
    /**
     * Each operation replaces this, so it holds only the most recently started queue. It is null
     * until the first operation runs.
     */
    internal var commandCenter: PPHCareeachHRCommandCenter? = null

    /**
     * A connection failure or a missing server time ends the call here with an error. Otherwise
     * the outcome comes from the command center callback created below.
     */
    override fun config(complete: (e: PPHTrackerError?) -> Unit) {
        // Once connected, fetch the server time and push the profile and time to the device
        gatt.connectPeripheral(device) { e ->
            if (e != null) {
                complete(e)
                return@connectPeripheral
            }
            // This callback ignores the results and the MAC address. It logs the error and
            // forwards it, so config reports only success or failure.
            commandCenter = PPHCareeachHRCommandCenter(gatt, config) { error, results, macAddress ->
                if (error == null) {
                    logInfo("Setting profile: success")
                } else {
                    logError("Setting profile: error $error")
                }
                complete(error)
            }
            logInfo("Setting profile: age is ${config.age}")

            // Requires serverTimeUrl to be set, because the !! throws NullPointerException if it
            // is null.
            PPHTimeService(config.serverTimeUrl!!).getTimeStamp { sec ->
                if (sec != null) {
                    // The profile write and the time write each follow a 500 delay action.
                    val actions = arrayOf(
                        PPHCareeachHRDelayAction(500),
                        PPHCareeachHRProfileAction(
                            config.gender.value,
                            config.age,
                            config.height,
                            config.weight
                        ),
                        PPHCareeachHRDelayAction(500),
                        PPHCareeachHRTimeAction(sec)
                    )
                    commandCenter!!.initActions(actions)
                    // The actions must be queued before START is dispatched, or the command center
                    // has nothing to run.
                    commandCenter!!.dispatch(PPHCareeachHRAction(ActionType.START))
                } else {
                    complete(PPHTrackerError.ServerTimeNotAvailable)
                }
            }
        }
    }

    /**
     * Reads steps and then MVPA for the same days and reference time in one queue. The caller's
     * callback is handed straight to the command center.
     */
    override fun getStepsAndMvpaData(
        days: Int,
        now: Date,
        complete: (
            error: PPHTrackerError?,
            results: List<Pair<PPHStepsData, PPHDailyActivityData>>,
            mac: String
        ) -> Unit
    ) {
        commandCenter = PPHCareeachHRCommandCenter(gatt, config, complete)
        commandCenter!!.initActions(
            arrayOf(
                PPHCareeachHRDelayAction(500),
                PPHCareeachHRStepsAction(days, now),
                PPHCareeachHRDelayAction(500),
                PPHCareeachHRMvpasAction(days, config.age, now)
            )
        )
        commandCenter!!.dispatch(PPHCareeachHRAction(ActionType.START))
    }

    /**
     * Queues a single MAC_ADDRESS request after a delay. The address comes back through the
     * callback's String argument.
     */
    override fun getMacAddress(
        complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>, String) -> Unit
    ) {
        commandCenter = PPHCareeachHRCommandCenter(gatt, config, complete)
        commandCenter!!.initActions(
            arrayOf(
                PPHCareeachHRDelayAction(500),
                PPHCareeachHRAction(ActionType.MAC_ADDRESS)
            )
        )
        commandCenter!!.dispatch(PPHCareeachHRAction(ActionType.START))
    }

    /**
     * Writes the caller's timestamp directly, skipping the server time lookup that config
     * performs.
     */
    override fun setTime(
        timestamp: Int,
        complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>, String) -> Unit
    ) {
        commandCenter = PPHCareeachHRCommandCenter(gatt, config, complete)
        commandCenter!!.initActions(
            arrayOf(
                PPHCareeachHRDelayAction(500),
                PPHCareeachHRTimeAction(timestamp)
            )
        )
        commandCenter!!.dispatch(PPHCareeachHRAction(ActionType.START))
    }

    /**
     * Only closes the GATT link. commandCenter keeps its last value.
     */
    override fun disconnect() {
        gatt.disconnect()
    }
}
