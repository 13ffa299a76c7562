/*
 * Drives a GlideHR tracker over BLE by building a fixed list of actions for each operation,
 * handing it to a new PPHGlideHRCommandCenter and dispatching START. Only config connects the
 * peripheral; it then fetches a server timestamp before queueing password, profile and time
 * actions with PPHGlideHRDelayAction(500) steps between them. The other operations queue their
 * actions straight away on the same gatt. Every operation except a failed connect replaces the
 * commandCenter field, and the caller's completion receives whatever that command center reports.
 */
package com.jallelin.pph.tracker.trackertypes.glidehr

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

class PPHGlideHRTracker(
    private val gatt: PPHBluetoothGatt,
    private val device: BluetoothDevice,
    private val config: PPHTrackerConfiguration
) : IPPHBleTracker, PPHLoggable {

    /**
     * Holds the command center of the latest operation; null until one is built, and overwritten
     * by each later call.
     */
    private var commandCenter: PPHGlideHRCommandCenter? = null

    override fun config(complete: (PPHTrackerError?) -> Unit) {

        // Every later step runs inside this callback, so nothing is queued if connecting fails.
        gatt.connectPeripheral(device = device) { connectError ->

            connectError?.let {
                // A connect error ends config here: complete gets it and no command center is
                // created.
                complete(it)
                return@connectPeripheral
            }

            // Only the error matters for setup, so the data list and string passed back are
            // ignored.
            commandCenter = PPHGlideHRCommandCenter(gatt, config) { error, _, _ ->

                error?.let { logError("Setting profile: error $it") }
                    ?: logInfo("Setting profile: success")
                complete(error)
            }

            logInfo("Setting profile: age is ${config.age}")

            // The !! means a null serverTimeUrl throws here rather than reaching complete. The
            // time sequence is built only once a timestamp arrives.
            PPHTimeService(config.serverTimeUrl!!)
                .getTimeStamp { timestamp ->

                    timestamp?.let { time ->

                        commandCenter!!.initActions(
                            arrayOf(
                                PPHGlideHRDelayAction(500),
                                PPHGlideHRAction(ActionType.PWD),
                                PPHGlideHRDelayAction(500),
                                PPHGlideHRProfileAction(
                                    config.gender.value,
                                    config.age,
                                    config.height,
                                    config.weight
                                ),
                                PPHGlideHRDelayAction(500),
                                PPHGlideHRTimeAction(time)
                            )
                        )
                        // START follows initActions, so the sequence is queued before dispatch; a
                        // null timestamp skips both and reports ServerTimeNotAvailable.
                        commandCenter!!.dispatch(PPHGlideHRAction(ActionType.START))

                    } ?: complete(PPHTrackerError.ServerTimeNotAvailable)
                }
        }
    }

    /**
     * Does not connect the peripheral itself; it relies on the gatt being usable already.
     */
    override fun getStepsAndMvpaData(
        days: Int,
        now: Date,
        complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>, String) -> Unit
    ) {

        // The caller's complete goes straight to the command center; the MVPA action also gets
        // config.age and now.
        commandCenter = PPHGlideHRCommandCenter(gatt, config, complete).also {

            it.initActions(
                arrayOf(
                    PPHGlideHRDelayAction(500),
                    PPHGlideHRStepsAction(days),
                    PPHGlideHRDelayAction(500),
                    PPHGlideHRMvpasAction(days, config.age, now),
                    PPHGlideHRDelayAction(500),
                    PPHGlideHRStepsHistoryAction(days)
                )
            )
        }

        // Example: days = 7 passes 7 to the steps, MVPA and history actions alike.
        commandCenter!!.dispatch(PPHGlideHRAction(ActionType.START))
    }

    /**
     * Uses the same three-argument completion as the steps read, queueing just one delay and a
     * MAC_ADDRESS request.
     */
    override fun getMacAddress(complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>, String) -> Unit) {

        commandCenter = PPHGlideHRCommandCenter(gatt, config, complete).also {

            it.initActions(
                arrayOf(
                    PPHGlideHRDelayAction(500),
                    PPHGlideHRAction(ActionType.MAC_ADDRESS)
                )
            )
        }

        commandCenter!!.dispatch(PPHGlideHRAction(ActionType.START))
    }

    /**
     * Unlike config, the timestamp comes from the caller rather than the time server.
     */
    override fun setTime(
        timestamp: Int,
        complete: (PPHTrackerError?, List<Pair<PPHStepsData, PPHDailyActivityData>>, String) -> Unit
    ) {

        commandCenter = PPHGlideHRCommandCenter(gatt, config, complete).also {

            it.initActions(
                arrayOf(
                    PPHGlideHRDelayAction(500),
                    PPHGlideHRTimeAction(timestamp)
                )
            )
        }

        commandCenter!!.dispatch(PPHGlideHRAction(ActionType.START))
    }

    /**
     * Disconnects the gatt only; commandCenter is not cleared here.
     */
    override fun disconnect() {

        logInfo("Disconnect gatt")
        gatt.disconnect()
    }
}
