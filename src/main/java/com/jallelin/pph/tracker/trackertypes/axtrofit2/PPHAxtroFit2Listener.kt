/*
 * Subscribes to the tracker's notify characteristic and routes each notification to the command
 * center by its first byte. A null notification becomes a ReadFailed error, and a packet equal to
 * the password response dispatches END. Steps, heart-rate and MAC packets are forwarded with their
 * action type, profile and time responses are ignored, and any other first byte raises
 * ParseFailed. startSubscribe also dispatches END right after registering the callback, and
 * stopSubscribe removes the subscription.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.encodeCrcHexCommand
import com.jallelin.pph.tracker.utils.toIntList

internal class PPHAxtroFit2Listener(
        private val gatt: PPHBluetoothGatt,
        private val sm: PPHAxtroFit2CommandCenter
) : PPHLoggable {
    private val notifyId = "0000FFF7-0000-1000-8000-00805F9B34FB".toLowerCase()
    /**
     * Built once per listener, and the !! makes construction throw if encodeCrcHexCommand returns
     * null.
     */
    private val passwordResponse = encodeCrcHexCommand("3C0000000000000000000000000000")!!

    fun startSubscribe() {
        gatt.subscribe(notifyId) {
            if (it == null) {
                logError("Subscription did not receive response")
                sm.dispatchError(PPHTrackerError.ReadFailed)
                return@subscribe
            }

            // Compared as int lists because == on ByteArray checks identity, not contents.
            if (it.toIntList() == passwordResponse.toIntList()) {
                sm.dispatch(PPHAxtroFit2Action(ActionType.END))
                return@subscribe
            }

            when {
                // The checks run in order, and the first matching command byte wins.
                it.isMacAddress() -> sm.dispatchData(it, ActionType.MAC_ADDRESS_DATA)
                it.isStepsData() -> sm.dispatchData(it, ActionType.STEP_DATA)
                it.isMvpaData() -> sm.dispatchData(it, ActionType.MVPA_DATA)
                it.isSetProfileResponse() -> Unit
                it.isSetTimeResponse() -> Unit
                else -> {
                    logError("FirstByte parsing succeeded but it is an unknown command ${it.first()}")
                    sm.dispatchError(PPHTrackerError.ParseFailed)
                }
            }
        }

        logInfo("Dispatching pwd to state machine")
        // Dispatched once after the callback is registered, whether or not any notification has
        // arrived.
        sm.dispatch(PPHAxtroFit2Action(ActionType.END))
    }

    fun stopSubscribe() {
        gatt.unsubscribe(notifyId)
    }

    private fun ByteArray.isStepsData() =
            first() == PPHAxtroFit2Commands.TodayStepsCmdId.toByte() || first() == PPHAxtroFit2Commands.GetStepsCmdId.toByte()

    private fun ByteArray.isSetProfileResponse() =
            first() == PPHAxtroFit2Commands.SetProfileCmdId.toByte()

    private fun ByteArray.isSetTimeResponse() =
            first() == PPHAxtroFit2Commands.SetTimeCmdId.toByte()

    private fun ByteArray.isMvpaData() =
            first() == PPHAxtroFit2Commands.GetHeartRateCmdId.toByte()

    private fun ByteArray.isMacAddress() =
            first() == PPHAxtroFit2Commands.GetMacAddress.toByte()
}
