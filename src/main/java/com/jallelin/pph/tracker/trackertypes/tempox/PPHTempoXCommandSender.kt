/*
 * Encodes tracker commands and writes them to one Bluetooth characteristic, reporting any write
 * failure to the command center through dispatchError. After a successful time or profile write it
 * dispatches END so the queue moves on; for the password, MAC address and MVPA commands it
 * dispatches nothing on success, leaving the next step to the command center. Step requests for
 * several days are chained, each one written 300 ms after the previous write succeeded. Invalid
 * time or gender parameters are rejected with ParamInvalid before anything is written.
 */
package com.jallelin.pph.tracker.trackertypes.tempox

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHGender
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHUserProfile
import com.jallelin.pph.tracker.utils.BASE_UNIX_TIMESTAMP
import java.util.Date
import java.util.Timer
import java.util.TimerTask

internal class PPHTempoXCommandSender(private val gatt: PPHBluetoothGatt,
                                      private val password: String,
                                      private val sm: PPHTempoXCommandCenter) : PPHLoggable  {
    /**
     * Every command in this class is written to this one characteristic.
     */
    private val writeId: String = "0000FFF6-0000-1000-8000-00805F9B34FB".toLowerCase()

    fun sendPassword() {
        this.logInfo("Sending password")

        val command = PPHTempoXCommands.Password(this.password)
        // Success does not advance the queue here; only a failure is reported.
        this.gatt.writeTo(this.writeId, command.writeCommand) { e, _ ->
            if (e != null) {
                this.sm.dispatchError(e)
                this.logError("Sending password error: $e")
            }
        }
    }

    fun sendMacAddressCommand() {
        val data = PPHTempoXCommands.MacAddress.writeCommand

        this.logInfo("Sending mac address command")
        // On success the queue advances only once the command center receives the MAC data and
        // dispatches END itself.
        this.gatt.writeTo(this.writeId, data) { e, _ ->
            if (e != null) {
                this.sm.dispatchError(e)
                return@writeTo
            }
        }
    }

    fun sendTimeCommand(date: Int) {
        // 2019 Sept 01
        if (date < BASE_UNIX_TIMESTAMP) {
            this.logError("Sending setTime error: Invalid date")
            this.sm.dispatchError(PPHTrackerError.ParamInvalid)

            return
        }
        // toLong is applied before multiplying by 1000 so the millisecond value cannot overflow
        // Int.
        val command = PPHTempoXCommands.SetTime(Date(date.toLong() * 1000))

        this.logInfo("Sending setTime command")
        this.gatt.writeTo(this.writeId, command.writeCommand) { e, _ ->
            if (e != null) {
                this.sm.dispatchError(e)
                return@writeTo
            }

            this.sm.dispatchEnd()
        }
    }

    fun sendProfileCommand(gender: Int, age: Int, height: Int, weight: Int) {
        // An unrecognised gender code gives null and ends the run with ParamInvalid.
        val genderObj = PPHGender.fromInt(gender)
        if (genderObj == null) {
            this.logError("Invalid setProfile params")
            this.sm.dispatchError(PPHTrackerError.ParamInvalid)

            return
        }

        val profile = PPHUserProfile(genderObj, age, height, weight)
        val command = PPHTempoXCommands.SetProfile(profile)

        this.logInfo("Sending setProfile command")
        this.gatt.writeTo(this.writeId, command.writeCommand) { e, _ ->
            if (e == null) {
                this.sm.dispatchEnd()
            } else {
                this.logError("Sending setProfile command error: $e")
                this.sm.dispatchError(e)
            }
        }
    }

    fun sendStepsCommand(days: Int) {
        // Day 0 uses TodaySteps and each earlier day i uses GetSteps(i); days 3 gives TodaySteps,
        // GetSteps(1), GetSteps(2), and days 0 gives an empty array, so nothing is written.
        val commands = Array(days) { i ->
            if (i == 0) PPHTempoXCommands.TodaySteps.writeCommand
            else PPHTempoXCommands.GetSteps(i).writeCommand
        }
        sendStepCommandRecursively(commands, 0)
    }

    fun sendMvpaCommand(days: Int, index: Int) {
        val data = PPHTempoXCommands.GetHeartRate(index).writeCommand

        // Requests the single day at index; later days are requested again by the command center's
        // silence timer.
        this.gatt.writeTo(this.writeId, data) { e, _ ->
            if (e != null) {
                this.sm.dispatchError(e)
            }
        }
    }

    /**
     * Writes commands[index] and, after success, schedules the next index 300 ms later on a fresh
     * Timer; the chain stops past the last command or at the first failed write.
     */
    internal fun sendStepCommandRecursively(commands: Array<ByteArray>, index: Int) {
        if (index >= commands.size) return

        this.logInfo("Sending steps command for day $index")
        this.gatt.writeTo(this.writeId, commands[index]) { e, _ ->
            if (e == null) {
                val timer = Timer()
                timer.schedule(object: TimerTask() {
                    override fun run() {
                        timer.cancel()
                        this@PPHTempoXCommandSender.sendStepCommandRecursively(commands, index + 1)
                    }
                }, 300)
            } else {
                this.logError("Sending steps command error: $e")
                this.sm.dispatchError(e)
            }
        }
    }
}
