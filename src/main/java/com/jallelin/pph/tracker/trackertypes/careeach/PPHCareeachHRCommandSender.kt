/*
 * Drives individual commands to a Careeach HR tracker over a shared GATT connection and reports
 * each outcome to the command center `sm`. Each public method either writes a byte command built
 * by `PPHCareeachHRCommands` or reads one fixed characteristic, then dispatches data, an end
 * action or an error from the asynchronous callback. Invalid gender or time arguments are reported
 * as `ParamInvalid` before any I/O happens. The multi-day step request is the only multi-step
 * flow: it reads today's steps, then writes one command per earlier day, pausing between writes
 * with one-shot timers.
 */
package com.jallelin.pph.tracker.trackertypes.careeach

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHGender
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHUserProfile
import com.jallelin.pph.tracker.utils.BASE_UNIX_TIMESTAMP

import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * The characteristic ids below are fixed strings passed straight to `gatt`; which id gets a write
 * and which gets a read is set per method.
 */
internal class PPHCareeachHRCommandSender(private val gatt: PPHBluetoothGatt, private val password: String, private val sm: PPHCareeachHRCommandCenter) : PPHLoggable {
    private val passwordWriteId = "0000ffb2-0000-1000-8000-00805f9b34fb"
    private val profileWriteId = "0000ffb9-0000-1000-8000-00805f9b34fb"
    private val timeWriteId = "0000ffb0-0000-1000-8000-00805f9b34fb"
    private val todayStepReadId = "0000ffa0-0000-1000-8000-00805f9b34fb"
    private val macAddressReadId = "0000ffb3-0000-1000-8000-00805f9b34fb"

    fun sendPassword() {
        logInfo("Sending password")
        // On success this dispatches an explicit `END` action, while the time and profile writes
        // call `dispatchEnd()`.
        gatt.writeTo(passwordWriteId, PPHCareeachHRCommands.Password(password).writeCommand) { e, _ ->
            if (e == null) {
                sm.dispatch(PPHCareeachHRAction(ActionType.END))
            } else {
                sm.dispatchError(e)
                logError("Sending password error: $e")
            }
        }
    }

    fun getMacAddressCommand() {
        logInfo("Getting mac address")
        // Failure is decided by `data` being null, not by `e`, so whatever `e` holds at that point
        // is forwarded as the error.
        gatt.readFrom(macAddressReadId) { e, data ->
            if (data == null) {
                logError("Read mac address failed")
                sm.dispatchError(e)
            } else {
                sm.dispatchData(data, ActionType.MAC_ADDRESS_DATA)
            }
        }
    }

    fun sendTimeCommand(date: Int) {
        // Timestamps (seconds) before 2019-09-01 UTC are rejected
        if (date < BASE_UNIX_TIMESTAMP) {
            logError("Sending setTime error: Invalid date")
            sm.dispatchError(PPHTrackerError.ParamInvalid)
            return
        }

        // The seconds are widened to Long before multiplying by 1000, because the product does not
        // fit in Int; for example, 1,600,000,000 s becomes 1,600,000,000,000 ms.
        val command = PPHCareeachHRCommands.SetTime(Date(date.toLong() * 1000)).writeCommand
        logInfo("Sending setTime command")
        gatt.writeTo(timeWriteId, command) { e, _ ->
            if (e != null) {
                sm.dispatchError(e)
            } else {
                sm.dispatchEnd()
            }
        }
    }

    fun sendProfileCommand(gender: Int, age: Int, height: Int, weight: Int) {
        // Only gender is validated here; age, height and weight reach the encoder unchecked.
        val userGender = PPHGender.fromInt(gender)
        if (userGender == null) {
            logError("Invalid setProfile params")
            sm.dispatchError(PPHTrackerError.ParamInvalid)
            return
        }

        val profile = PPHUserProfile(gender = userGender, age = age, height = height, weight = weight)
        val command = PPHCareeachHRCommands.SetProfile(profile).writeCommand

        logInfo("Sending setProfile command")
        gatt.writeTo(profileWriteId, command) { e, _ ->
            if (e != null) {
                logError("Sending setProfile command error: $e")
                sm.dispatchError(e)
            } else {
                sm.dispatchEnd()
            }
        }

    }

    /**
     * `days` counts today as day 0, so for days = 3 today is read from its own characteristic and
     * commands for offsets 1 and 2 are then written to `id`. With days <= 1, only today's read
     * happens.
     */
    fun sendStepsCommand(id: String, days: Int, now: Date) {
        logInfo("Sending steps command for day 0")
        gatt.readFrom(todayStepReadId) { e, data ->
            if (data == null) {
                logError("Read steps of today failed")
                sm.dispatchError(e)
            } else {
                sm.dispatchData(data, ActionType.TODAY_STEP_DATA)
                if (days > 1) {
                    val commands = (1..(days-1)).toList().map {
                        PPHCareeachHRCommands.GetSteps(it, now).writeCommand
                    }

                    // Each Timer owns a thread; cancelling it inside its single task releases that
                    // thread once the work is handed off.
                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel()
                            sendStepCommandRecursively(id, commands, 0)
                        }
                    }, 500L)
                }
            }
        }

    }

    fun sendMvpaCommand(id: String, index: Int) {
        logInfo("Sending mvpa command for day $index")
        val command = PPHCareeachHRCommands.GetHeartRate(index).writeCommand
        // Only a failure is dispatched from this callback; a successful write dispatches nothing
        // here.
        gatt.writeTo(id, command) { e, _ ->
            if (e != null) {
                sm.dispatchError(e)
            }
        }
    }

    // Writes the commands one after another, waiting briefly after each successful write
    private fun sendStepCommandRecursively(id: String, commands: List<ByteArray>, index: Int) {
        // Reaching the end of the list returns silently, with no end dispatch; a failed write
        // stops the chain, so later days are not requested.
        if (index >= commands.size) {
            return
        }
        logInfo("Sending steps command for day ${index + 1}")

        val command = commands[index]
        gatt.writeTo(id, command) { e, _ ->
            if (e != null) {
                logError("Sending steps command error: $e")
                sm.dispatchError(e)
            } else {
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        sendStepCommandRecursively(id, commands, index + 1)
                    }
                }, 300L)
            }
        }
    }
}
