/*
 * Turns tracker requests into encoded command bytes from PPHGlideHRCommands and writes them to one
 * GATT characteristic, reporting outcomes to the command center sm. A failed write is passed to
 * sm.dispatchError. Only the time and profile writes call sm.dispatchEnd on success; the other
 * writes report nothing when they succeed. Bad inputs, such as a timestamp below
 * BASE_UNIX_TIMESTAMP or an unknown gender code, are rejected with ParamInvalid before anything is
 * written. Per-day step requests go out one at a time, each written only after the previous write
 * succeeds, and the chain halts at the first failure.
 */
package com.jallelin.pph.tracker.trackertypes.glidehr

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHGender
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHUserProfile
import com.jallelin.pph.tracker.utils.BASE_UNIX_TIMESTAMP
import java.util.Date
import java.util.Timer
import java.util.TimerTask

internal class PPHGlideHRCommandSender(
    private val gatt: PPHBluetoothGatt,
    private val password: String,
    val sm: PPHGlideHRCommandCenter
): PPHLoggable {

    /**
     * Every write in this class targets this characteristic, which is kept as a lowercase UUID
     * string.
     */
    private val writeId = "0000FFF6-0000-1000-8000-00805F9B34FB".toLowerCase()

    fun sendPassword() {
        this.logInfo("Sending password")
        this.gatt.writeTo(this.writeId, PPHGlideHRCommands.Password(this.password).writeCommand) { error, _ ->
            error?.also {
                this.sm.dispatchError(it)
                this.logError("Sending password error: $it")
            }
        }
    }

    fun sendMacAddressCommand() {
        val cmd = PPHGlideHRCommands.MacAddress.writeCommand
        this.logInfo("Sending mac address command")
        this.gatt.writeTo(this.writeId, cmd) { error, _ ->
            error?.also {
                this.sm.dispatchError(it)
            }
        }
    }

    fun sendTimeCommand(date: Int) {
        // Reject timestamps (in seconds) earlier than 1567296000
        if (date < BASE_UNIX_TIMESTAMP) {
            this.logError("Sending setTime error: Invalid date")
            this.sm.dispatchError(PPHTrackerError.ParamInvalid)
            return
        }

        // Seconds are turned into milliseconds after converting to Long, because multiplying the
        // Int first would overflow: 1600000000 becomes 1600000000000 ms.
        val cmd = PPHGlideHRCommands.SetTime(Date(date.toLong() * 1000)).writeCommand
        this.logInfo("Sending setTime command")
        this.gatt.writeTo(this.writeId, cmd) { error, _ ->
            error?.also {
                this.sm.dispatchError(it)
                return@writeTo
            }
            this.sm.dispatchEnd()
        }
    }

    fun sendProfileCommand(gender: Int, age: Int, height: Int, weight: Int) {

        // fromInt gives null for a code with no matching gender, which ends the call here. Age,
        // height and weight are passed on without checks.
        val genderObj = PPHGender.fromInt(gender)
        if (genderObj == null) {
            this.logError("Invalid setProfile params")
            this.sm.dispatchError(PPHTrackerError.ParamInvalid)
            return
        }
        val profile = PPHUserProfile(genderObj, age, height, weight)
        val cmd = PPHGlideHRCommands.SetProfile(profile).writeCommand
        this.logInfo("Sending setProfile command")
        this.gatt.writeTo(this.writeId, cmd) { error, _ ->
            error?.also {
                this.logError("Sending setProfile command error: $it")
                this.sm.dispatchError(it)
                return@writeTo
            }
            this.sm.dispatchEnd()
        }
    }

    fun sendStepsCommand(days: Int) {

        // Builds one GetSteps command for each day index from 0 until days, so days = 3 yields
        // requests for days 0, 1 and 2. With days = 0 the array is empty and nothing is written.
        val cmds = Array(days) { byteArrayOf() }
        (0 until days).forEach {
            cmds[it] = PPHGlideHRCommands.GetSteps(it).writeCommand
        }

        this.sendStepCommandRecursively(cmds, 0)
    }

    fun sendMvpaCommand(days: Int, index: Int) {
        // Writes a single heart-rate request for the given day index; a successful write is not
        // reported to sm.
        val cmd = PPHGlideHRCommands.GetHeartRate(index).writeCommand
        this.gatt.writeTo(this.writeId, cmd) { error, _ ->
            error?.also {
                this.sm.dispatchError(it)
            }
        }
    }

    fun sendStepsHistoryCommand(index: Int) {
        val cmd = PPHGlideHRCommands.GetStepsHistory(index).writeCommand
        this.logInfo("Sending stepsHistory command for day $index")
        this.gatt.writeTo(this.writeId, cmd) { error, _ ->
            error?.also {
                this.sm.dispatchError(it)
            }
        }
    }

    // Sends the commands one after another, waiting 300 ms after each successful write
    private fun sendStepCommandRecursively(commands: Array<ByteArray>, index: Int) {

        // Stops once every command has been written; completion is not signalled to sm.
        if (index >= commands.size) {
            return
        }

        this.logInfo("Sending steps command for day $index")
        this.gatt.writeTo(this.writeId, commands[index]) { error, _ ->
            error?.also {
                this.logError("Sending steps command error: $it")
                this.sm.dispatchError(it)
                return@writeTo
            }

            // A new Timer for each step delays the next write by 300 ms. Cancelling it inside run
            // lets its background thread end, and the next write is issued from that thread.
            val timer = Timer()
            timer.schedule(object: TimerTask() {
                override fun run() {
                    timer.cancel()
                    sendStepCommandRecursively(commands, index + 1)
                }
            }, 300)
        }
    }
}
