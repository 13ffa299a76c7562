/*
 * Subscribes to one notification characteristic and routes each payload to the command center. A
 * payload whose bytes equal the encoded password reply advances the sequence with an END action.
 * Otherwise its first byte picks the route: steps, heart-rate and MAC packets go to dispatchData
 * with a matching action type, profile and time replies are dropped, and unknown bytes or a null
 * payload become errors. stopSubscribe removes the same subscription that startSubscribe
 * registers.
 */
package com.jallelin.pph.tracker.trackertypes.tempox

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.encodeCrcHexCommand
import com.jallelin.pph.tracker.utils.toIntList

class PPHTempoXListener(private val gatt: PPHBluetoothGatt, private val sm: PPHTempoXCommandCenter) : PPHLoggable {
    /**
     * Lowercased so it matches the UUID string form the gatt layer uses for subscribe and
     * unsubscribe.
     */
    private val notifyId = "0000FFF7-0000-1000-8000-00805F9B34FB".lowercase()
    /**
     * Built once per listener; the !! throws during construction if encodeCrcHexCommand returns
     * null.
     */
    private val passwordResponse = encodeCrcHexCommand("3C0000000000000000000000000000")!!

    fun startSubscribe() {
        gatt.subscribe(notifyId) { bytes: ByteArray? ->
            bytes?.let {
                // Compared as int lists because == on two ByteArrays tests identity, not contents.
                if (it.toIntList() == passwordResponse.toIntList()) {
                    // Password accepted, move on to the next action
                    sm.dispatch(PPHTempoXAction(ActionType.END))
                } else {
                    // Checks run in order and the first match wins; each reads first(), so a
                    // non-empty payload is assumed.
                    when {
                        isStepsData(it) -> {
                            sm.dispatchData(it, ActionType.STEP_DATA)
                        }
                        isMvpaData(it) -> {
                            sm.dispatchData(it, ActionType.MVPA_DATA)
                        }
                        isMacAddress(it) -> {
                            sm.dispatchData(it, ActionType.MAC_ADDRESS_DATA)
                        }
                        isSetProfileResponse(it) -> {
                            // Profile Set do nothing
                        }
                        isSetTimeResponse(it) -> {
                            // Time Set do nothing
                        }
                        else -> {
                            // first() is a signed Byte, so bytes above 127 are logged as negative
                            // numbers.
                            logError("FirstByte parsing succeeded but it is an unknown command ${it.first()}")
                            sm.dispatchError(PPHTrackerError.ParseFailed)
                        }
                    }
                }
            } ?: run {
                // A null payload is reported as a read failure, not a parse failure.
                logError("Subscription did not receive response")
                sm.dispatchError(PPHTrackerError.ReadFailed)
            }
        }

        logInfo("Dispatching pwd to state machine")
        // Sent right after registering, without waiting for any notification, so the state machine
        // moves past the password step at once.
        sm.dispatch(PPHTempoXAction(ActionType.END))
    }

    fun stopSubscribe() {
        gatt.unsubscribe(notifyId)
    }

    private fun isStepsData(data: ByteArray): Boolean {
        return data.first() == PPHTempoXCommands.TodayStepsCmdId.toByte() ||
                data.first() == PPHTempoXCommands.GetStepsCmdId.toByte()
    }

    private fun isSetProfileResponse(data: ByteArray): Boolean {
        return data.first() == PPHTempoXCommands.SetProfileCmdId.toByte()
    }

    private fun isSetTimeResponse(data: ByteArray): Boolean {
        return data.first() == PPHTempoXCommands.SetTimeCmdId.toByte()
    }

    private fun isMvpaData(data: ByteArray): Boolean {
        // Byte is signed: GetHeartRateCmdId.toByte() is 145 - 256 = -111.
        return data.first() == PPHTempoXCommands.GetHeartRateCmdId.toByte()
    }

    private fun isMacAddress(data: ByteArray): Boolean {
        return data.first() == PPHTempoXCommands.GetMacAddress.toByte()
    }
}
