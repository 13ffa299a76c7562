/*
 * Sends the tracker's commands over BLE. Each method builds its bytes through
 * PPHAxtroFit2Commands, writes them to one characteristic with gatt.writeTo, and reports the
 * outcome to the shared command center sm. A non-null first callback argument counts as a failure
 * and goes to sm.dispatchError. Invalid parameters are rejected before any write. Only the time
 * and profile commands call sm.dispatchEnd on success. Multi-day step downloads are chained so
 * that each write starts only after the previous one succeeds.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2

import com.jallelin.pph.tracker.trackertypes.axtrofit2.PPHAxtroFit2Commands.*
import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHGender
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHUserProfile
import com.jallelin.pph.tracker.utils.BASE_UNIX_TIMESTAMP

import java.util.Date
import java.util.Timer
import kotlin.concurrent.schedule

class PPHAxtroFit2CommandSender(
    private val gatt: PPHBluetoothGatt,
    private val password: String,
    internal val sm: PPHAxtroFit2CommandCenter
) :
    PPHLoggable {

    /**
     * Lower-cased characteristic UUID that every write in this class targets.
     */
    private val writeId = "0000FFF6-0000-1000-8000-00805F9B34FB".lowercase()

    fun sendPassword() {
        logInfo("Sending password")
        // On success the callback returns without notifying sm. Only failures are logged and
        // dispatched.
        gatt.writeTo(writeId, Password(password).getWriteCommand()) { v, _ ->
            if (v == null) return@writeTo
            sm.dispatchError(v)
            logError("Sending password error: $v")
        }
    }

    fun sendMacAddressCommand() {
        val cmd = MacAddress.getWriteCommand()
        logInfo("Sending mac address command")
        gatt.writeTo(writeId, cmd) { v, _ ->
            if (v != null) {
                sm.dispatchError(v)
            }
        }
    }

    /**
     * date is in Unix seconds.
     */
    fun sendTimeCommand(date: Int) {
        // Timestamps before 2019-09-01 UTC are rejected
        if (date < BASE_UNIX_TIMESTAMP) {
            logError("Sending setTime error: Invalid date")
            sm.dispatchError(PPHTrackerError.ParamInvalid)
            return
        }
        // Converting to Long before multiplying avoids Int overflow. For example, 1,700,000,000 ×
        // 1000 is far above Int's maximum of 2,147,483,647.
        val cmd = SetTime(Date(date.toLong() * 1000)).getWriteCommand()
        logInfo("Sending setTime command")
        gatt.writeTo(writeId, cmd) { v, _ ->
            if (v != null) {
                sm.dispatchError(v)
                return@writeTo
            }
            sm.dispatchEnd()
        }
    }

    fun sendProfileCommand(gender: Int, age: Int, height: Int, weight: Int) {
        // An unknown gender code gives null and ends as ParamInvalid without a write. Age, height
        // and weight are not range-checked here.
        val g = PPHGender.fromInt(gender)
        if (g == null) {
            this.logError("Invalid setProfile params")
            sm.dispatchError(PPHTrackerError.ParamInvalid)
            return
        }
        val profile = PPHUserProfile(g, age, height, weight)
        val cmd = SetProfile(profile).getWriteCommand()
        this.logInfo("Sending setProfile command")
        gatt.writeTo(writeId, cmd) { v, _ ->
            if (v != null) {
                logError("Sending setProfile command error: $v")
                sm.dispatchError(v)
                return@writeTo
            }
            sm.dispatchEnd()
        }
    }

    fun sendStepsCommand(day: Int) {
        val cmd = GetSteps(day).getWriteCommand()
        writeGatt(cmd)
    }

    /**
     * Failure-only handler: a successful write dispatches nothing to sm.
     */
    fun writeGatt(cmd: ByteArray) {
        gatt.writeTo(writeId, cmd) { v, _ ->
            if (v != null) {
                logError("Sending steps command error: $v")
                sm.dispatchError(v)
            }
        }
    }

    fun sendMvpaCommand(days: Int, index: Int) {

        val cmd = GetHeartRate(index).getWriteCommand()
        writeGatt(cmd)
    }

    /**
     * Writes cmdsCache[index], then continues with index + 1 after the callback reports success.
     * It stops silently past the end, so an empty array sends nothing. The first failure stops the
     * chain.
     */
    internal fun sendStepCommandRecursively(cmdsCache: Array<ByteArray>, index: Int) {
        if (index >= cmdsCache.size) return

        logInfo("Sending steps command for day $index")
        gatt.writeTo(writeId, cmdsCache[index]) { v, _ ->
            if (v != null) {
                logError("Sending steps command error: $v")
                sm.dispatchError(v)
                return@writeTo
            }
            // Send the next command after a short pause
            val timer = Timer()
            // A fresh Timer is used per step and cancelled inside its own task so its thread ends.
            // The next write waits 300 ms after the previous one succeeds.
            timer.schedule(300) {
                timer.cancel()
                sendStepCommandRecursively(cmdsCache, index + 1)
            }
        }
    }
}
