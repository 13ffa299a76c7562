/*
 * Drives an AxtroFit2 tracker over BLE by turning each request into a queued sequence of actions
 * run by a PPHAxtroFit2CommandCenter. Every request method builds a new command center around the
 * caller's callback, loads an ordered action array with initActions, then dispatches a START
 * action to begin it. Delay actions sit between device commands to space them out. Only config
 * calls connectPeripheral, and its setup also fetches the server time before any command is
 * queued.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2

import android.bluetooth.BluetoothDevice

import com.jallelin.pph.tracker.PPHTimeService
import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.IPPHBleTracker
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHDailyActivityData
import com.jallelin.pph.tracker.models.PPHStepsData
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError

import java.util.Date

internal class PPHAxtroFit2Tracker(private val gatt: PPHBluetoothGatt,
                                   private val device: BluetoothDevice,
                                   private val config: PPHTrackerConfiguration): IPPHBleTracker, PPHLoggable {

    /**
     * Reassigned by every request method before use, so it always refers to the most recent
     * request's sequence.
     */
    private lateinit var commandCenter: PPHAxtroFit2CommandCenter

    override fun config(complete: (PPHTrackerError?) -> Unit) {
        gatt.connectPeripheral(device) { error ->
            if (error != null) {
                complete(error)
                return@connectPeripheral
            }

            // Built only after a successful connection; its callback logs the outcome and forwards
            // just the error, dropping the data list and string.
            commandCenter = PPHAxtroFit2CommandCenter(gatt, config) { error, _, _ ->
                if (error == null) {
                    logInfo("Setting profile: success")
                } else {
                    logError("Setting profile: error $error")
                }
                complete(error)
            }

            logInfo("Setting profile: age is ${config.age}")
            // serverTimeUrl must be non-null here, otherwise the !! throws NullPointerException
            // before any command is sent.
            val service = PPHTimeService(config.serverTimeUrl!!)
            service.getTimeStamp { timestamp: Int? ->
                if (timestamp == null) {
                    complete(PPHTrackerError.ServerTimeNotAvailable)
                    return@getTimeStamp
                }

                // Password, user profile and server time, with pauses between the commands
                commandCenter.initActions(arrayOf<PPHAxtroFit2Action>(
                    PPHAxtroFit2DelayAction(800),
                    PPHAxtroFit2Action(ActionType.PWD),
                    PPHAxtroFit2DelayAction(800),
                    PPHAxtroFit2ProfileAction(config.gender.value, config.age, config.height, config.weight),
                    PPHAxtroFit2DelayAction(800),
                    PPHAxtroFit2TimeAction(timestamp)
                ))

                commandCenter.dispatch(PPHAxtroFit2Action(ActionType.START))
            }

        }
    }

    override fun getStepsAndMvpaData(days: Int, now: Date, complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>, String) -> Unit) {
        // The caller's callback is passed through unchanged, so steps and MVPA results reach it
        // directly from the command center.
        commandCenter = PPHAxtroFit2CommandCenter(gatt, config, complete)
        commandCenter.initActions(arrayOf<PPHAxtroFit2Action>(
            PPHAxtroFit2DelayAction(1200),
            PPHAxtroFit2StepsAction(days),
            PPHAxtroFit2DelayAction(500),
            PPHAxtroFit2MvpasAction(days, config.age, now)
        ))

        commandCenter.dispatch(PPHAxtroFit2Action(ActionType.START))
    }

    override fun getMacAddress(complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>, String) -> Unit) {
        commandCenter = PPHAxtroFit2CommandCenter(gatt, config, complete)
        commandCenter.initActions(arrayOf<PPHAxtroFit2Action>(
            PPHAxtroFit2DelayAction(500),
            PPHAxtroFit2Action(ActionType.MAC_ADDRESS)
        ))
        commandCenter.dispatch(PPHAxtroFit2Action(ActionType.START))
    }

    override fun setTime(timestamp: Int, complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>, String) -> Unit) {
        commandCenter = PPHAxtroFit2CommandCenter(gatt, config, complete)
        commandCenter.initActions(arrayOf<PPHAxtroFit2Action>(
            PPHAxtroFit2DelayAction(500),
            PPHAxtroFit2TimeAction(timestamp)
        ))
        commandCenter.dispatch(PPHAxtroFit2Action(ActionType.START))
    }

    /**
     * Only closes the GATT link; commandCenter keeps its last value.
     */
    override fun disconnect() {
        gatt.disconnect()
    }
}
