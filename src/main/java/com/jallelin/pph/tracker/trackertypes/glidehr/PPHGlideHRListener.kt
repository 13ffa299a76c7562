/*
 * Receives notifications from the tracker's FFF7 characteristic and routes each payload to the
 * command center by its first byte. startSubscribe registers one callback with the GATT wrapper.
 * In that callback, a null payload becomes a ReadFailed error, an exact password-response payload
 * dispatches END, and known command ids are forwarded as typed data actions. Set-profile and
 * set-time replies are dropped silently, while any other first byte raises ParseFailed.
 * stopSubscribe removes the subscription for the same characteristic.
 */
package com.jallelin.pph.tracker.trackertypes.glidehr

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.encodeHexCommand
import com.jallelin.pph.tracker.utils.toIntList

internal class PPHGlideHRListener(private val gatt: PPHBluetoothGatt, private val sm: PPHGlideHRCommandCenter): PPHLoggable {
    private val notifyId = "0000FFF7-0000-1000-8000-00805F9B34FB".toLowerCase()
    /**
     * The !! makes construction throw if the hex string fails to encode.
     */
    private val passwordResponse = "3C000000000000000000000000000000".encodeHexCommand()!!

    fun startSubscribe() {
        gatt.subscribe(notifyId) { data ->
            if (data == null) {
                logError("Subscription did not receive response")
                sm.dispatchError(PPHTrackerError.ReadFailed)
            } else if (data.toIntList() == passwordResponse.toIntList()) {
                sm.dispatch(PPHGlideHRAction(ActionType.END))
            } else if (isMacAddress(data)) {
                sm.dispatchData(data, ActionType.MAC_ADDRESS_DATA)
            } else if (isStepsData(data)) {
                sm.dispatchData(data, ActionType.STEP_DATA)
            } else if (isMvpaData(data)) {
                sm.dispatchData(data, ActionType.MVPA_DATA)
            } else if (isStepsHistoryData(data)) {
                sm.dispatchData(data, ActionType.STEPS_HISTORY_DATA)
            } else if (isSetProfileResponse(data)) {
                // ignore op, there is no verification.
            } else if (isSetTimeResponse(data)) {
                // ignore op, there is no verification.
            } else {
                logError("FirstByte parsing succeeded but it is an unknown command " + data.first().toInt())
                sm.dispatchError(PPHTrackerError.ParseFailed)
            }
        }
        // END is dispatched as soon as the callback is registered, without waiting for a
        // notification.
        sm.dispatch(PPHGlideHRAction(ActionType.END))
    }

    /**
     * Unsubscribes the same characteristic id that startSubscribe listened on.
     */
    fun stopSubscribe() {
        gatt.unsubscribe(notifyId)
    }

    // checks the first byte and return true if its total daily step command code
    private fun isStepsData(data: ByteArray): Boolean {
        val firstByte = data.first()
        // Two command ids count as steps data: the today reply and the get-steps reply.
        return firstByte.toInt() == PPHGlideHRCommands.TodayStepsCmdId || firstByte.toInt() == PPHGlideHRCommands.GetStepsCmdId
    }

    private fun isSetProfileResponse(data: ByteArray): Boolean {
        val firstByte = data.first()
        return firstByte.toInt() == PPHGlideHRCommands.SetProfileCmdId
    }

    private fun isSetTimeResponse(data: ByteArray): Boolean {
        val firstByte = data.first()
        return firstByte.toInt() == PPHGlideHRCommands.SetTimeCmdId
    }

    /**
     * GetHeartRateCmdId, 145, does not fit in a signed byte. Comparing against its toByte(), which is
     * -111, matches 0x91; firstByte.toInt() == 145 would never be true.
     */
    private fun isMvpaData(data: ByteArray): Boolean = data.first() == PPHGlideHRCommands.GetHeartRateCmdId.toByte()

    private fun isStepsHistoryData(data: ByteArray): Boolean {
        val firstByte = data.first()
        return firstByte.toInt() == PPHGlideHRCommands.GetStepsHistoryCmdId
    }

    /**
     * Compared as bytes like isMvpaData, so the id is narrowed with toByte() before matching.
     */
    private fun isMacAddress(data: ByteArray): Boolean = data.first() == PPHGlideHRCommands.GetMacAddress.toByte()  // 0x22 == "
}
