/*
 * Listens to one notify characteristic of the connected tracker and turns each incoming packet
 * into an event for the command center. startSubscribe registers the callback with the gatt, then
 * dispatches END to the command center; stopSubscribe removes the same subscription. Inside the
 * callback, a missing packet becomes a read error, and a packet matching the encoded password
 * command ends the current action. Any other packet is routed by its first byte to dispatchData
 * with the matching data type.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.encodeCrcHexCommand
import com.jallelin.pph.tracker.utils.toIntList

class PPHAxtroFitListener(
    private val gatt: PPHBluetoothGatt,
    private val sm: PPHAxtroFitCommandCenter)
    : PPHLoggable {
    private val notifyId = "0000FFF7-0000-1000-8000-00805F9B34FB".lowercase()
    /**
     * Built once when the listener is created; the !! throws at construction if
     * encodeCrcHexCommand returns null for this fixed payload.
     */
    private val passwordResponse = encodeCrcHexCommand("3C0000000000000000000000000000")!!

    fun startSubscribe() {

        gatt.subscribe(notifyId) { data ->
            data ?: run {
                logError("Subscription did not receive response")
                this.sm.dispatchError(PPHTrackerError.ReadFailed)
                return@subscribe
            }

            // Compared as int lists, so only an exact byte-for-byte match with the password
            // command counts; any other packet falls through to the first-byte checks.
            if (data.toIntList() == passwordResponse.toIntList()) {
                this.sm.dispatch(PPHAxtroFitAction(ActionType.END))
                return@subscribe
            }

            // if here, check if this is response from other action
            if (this.isMacAddress(data)) {
                this.sm.dispatchData(data, ActionType.MAC_ADDRESS_DATA)
            }

            else if (this.isStepsData(data)) {
                this.sm.dispatchData(data, ActionType.TODAY_STEPS_DATA)
            }

            else if (this.isMvpaData(data)) {
                this.sm.dispatchData(data, ActionType.MVPA_DATA)
            }

            else if (this.isSetProfileResponse(data)) {
                // here not doing anything yet
            }

            else if (this.isSetTimeResponse(data)) {
                // here, not doing anything yet
            }

            else {
                logError("FirstByte parsing succeeded but it is an unknown command ${data.first()}")
                this.sm.dispatchError(PPHTrackerError.ParseFailed)
            }
        }

        logInfo("Dispatching pwd to state machine")
        // Sent right after registering the callback, before any packet has arrived.
        this.sm.dispatch(PPHAxtroFitAction(ActionType.END))
    }

    fun stopSubscribe() {
        gatt.unsubscribe(notifyId)
    }

    private fun isSetProfileResponse(data: ByteArray): Boolean {
        return data.first().toInt() == PPHAxtroFitCommands.SetProfileCmdId
    }

    private fun isSetTimeResponse(data: ByteArray): Boolean {
        return data.first().toInt() == PPHAxtroFitCommands.SetTimeCmdId
    }

    private fun isStepsData(data: ByteArray): Boolean {
        return data.first() == PPHAxtroFitCommands.GetTodayStepsCmdId.toByte()
    }

    private fun isMvpaData(data: ByteArray): Boolean {
        return data.first() == PPHAxtroFitCommands.GetHeartRateCmdId.toByte()
    }

    private fun isMacAddress(data: ByteArray): Boolean {
        return data.first() == PPHAxtroFitCommands.GetMacAddress.toByte()
    }

}
