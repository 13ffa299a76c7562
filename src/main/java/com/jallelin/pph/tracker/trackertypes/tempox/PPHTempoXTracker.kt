/*
 * Implements the BLE tracker interface by building a new command center for each operation. Each
 * center gets a list of actions, with a PPHTempoXDelayAction(500L) before every command, and is
 * then started with a START dispatch. config first connects the peripheral and fetches a server
 * timestamp, then queues password, profile and time. The other operations reuse the shared gatt
 * without reconnecting and hand the caller's callback straight to the center. Each call overwrites
 * commandCenter, so only the latest operation's center is kept.
 */
package com.jallelin.pph.tracker.trackertypes.tempox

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

class PPHTempoXTracker(val gatt: PPHBluetoothGatt, private val device: BluetoothDevice, val config: PPHTrackerConfiguration) :
    IPPHBleTracker, PPHLoggable {
    /**
     * Null until the first operation; replaced by every later call and never cleared, not even by
     * disconnect.
     */
    var commandCenter: PPHTempoXCommandCenter? = null

    override fun config(complete: (PPHTrackerError?) -> Unit) {
        // complete is reached by one of three paths: a connection error, a missing server time, or
        // the command center's own result.
        gatt.connectPeripheral(device) { error: PPHTrackerError? ->
            if (error == null) {
                // Create command center
                commandCenter = PPHTempoXCommandCenter(gatt, config) { e, _, _ ->
                    if (null == e) {
                        logInfo("Setting profile: success")
                    } else {
                        logError("Setting profile: error $e")
                    }
                    complete(e)
                }

                logInfo("Setting profile: age is ${config.age}")
                // The !! throws inside the connection callback if no server time URL is
                // configured.
                val serverTimeUrl = config.serverTimeUrl!!
                PPHTimeService(serverTimeUrl).getTimeStamp { timestamp: Int? ->
                    if (timestamp != null) {
                        // Order is delay, password, delay, profile, delay, time; the timestamp
                        // fetched from the server becomes the time action's value.
                        commandCenter!!.initActions(
                            arrayOf(
                                PPHTempoXDelayAction(500L),
                                PPHTempoXAction(ActionType.PWD),
                                PPHTempoXDelayAction(500L),
                                PPHTempoXProfileAction(
                                    config.gender.value,
                                    config.age,
                                    config.height,
                                    config.weight
                                ),
                                PPHTempoXDelayAction(500L),
                                PPHTempoXTimeAction(timestamp))
                        )
                        // Dispatched after initActions so the action list is in place before START
                        // arrives.
                        commandCenter!!.dispatch(PPHTempoXAction(ActionType.START))
                    } else {
                        // The command center was already created but is left unstarted on this
                        // path.
                        complete(PPHTrackerError.ServerTimeNotAvailable)
                    }
                }
            } else {
                complete(error)
            }
        }
    }

    /**
     * Unlike config, there is no connectPeripheral call here; the gatt is used in whatever state
     * earlier calls left it.
     */
    override fun getStepsAndMvpaData(days: Int, now: Date, complete: (error: PPHTrackerError?, data: List<Pair<PPHStepsData, PPHDailyActivityData>>, macAddress: String) -> Unit) {
        commandCenter = PPHTempoXCommandCenter(gatt, config, complete)
        // Steps are requested before MVPA with the same day count; only the MVPA action also gets
        // age and now.
        commandCenter!!.initActions(
            arrayOf(
            PPHTempoXDelayAction(500L),
            PPHTempoXStepsAction(days),
            PPHTempoXDelayAction(500L),
            PPHTempoXMvpasAction(days, config.age, now))
        )
        commandCenter!!.dispatch(PPHTempoXAction(ActionType.START))
    }

    override fun getMacAddress(complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>, String) -> Unit) {
        commandCenter = PPHTempoXCommandCenter(gatt, config, complete)
        // A single MAC_ADDRESS request after one delay; the address arrives through the center's
        // completion callback.
        commandCenter!!.initActions(
            arrayOf(
                PPHTempoXDelayAction(500L),
                PPHTempoXAction(ActionType.MAC_ADDRESS))
            )
        commandCenter!!.dispatch(PPHTempoXAction(ActionType.START))
    }

    override fun setTime(timestamp: Int, complete: (error: PPHTrackerError?, data: List<Pair<PPHStepsData, PPHDailyActivityData>>, macAddress: String) -> Unit) {
        commandCenter = PPHTempoXCommandCenter(gatt, config, complete)
        // Uses the caller's timestamp directly, with no server time lookup as in config.
        commandCenter!!.initActions(
            arrayOf(
                PPHTempoXDelayAction(500L),
                PPHTempoXTimeAction(timestamp))
            )
        commandCenter!!.dispatch(PPHTempoXAction(ActionType.START))
    }

    override fun disconnect() {
        logInfo("Disconnect gatt")
        // Only the gatt is disconnected; commandCenter keeps the last center.
        gatt.disconnect()
    }
}
