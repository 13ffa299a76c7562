/*
 * Builds tracker commands and writes them to one GATT characteristic. Any write failure goes back
 * to the command center as an ERROR action. Only the time and profile writes call dispatchEnd on
 * success. After the other writes, the center moves on when their replies arrive. Time and profile
 * arguments are checked first, and invalid ones are rejected with ParamInvalid before anything is
 * written.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHGender
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHUserProfile
import com.jallelin.pph.tracker.trackertypes.axtrofit2.PPHAxtroFit2Commands
import com.jallelin.pph.tracker.utils.BASE_UNIX_TIMESTAMP
import java.util.Date

internal class PPHAxtroFitCommandSender(
    private val gatt: PPHBluetoothGatt,
    private val password: String,
    private val sm: PPHAxtroFitCommandCenter
) : PPHLoggable {

    /**
     * Every command goes to this single characteristic, given as a lowercase UUID string.
     */
    private val writeId = "0000FFF6-0000-1000-8000-00805F9B34FB".lowercase()

    fun sendPassword() {
        logInfo("Sending password")
        val command = PPHAxtroFitCommands.Password(password)
        // Only a failure is acted on. A successful password write sends nothing back to the
        // center.
        gatt.writeToWithoutResponse(writeId, command.writeCommand) { e, _ ->
            e?.let {
                sm.dispatchError(it)
                logError("Sending password error: $it")
                return@writeToWithoutResponse
            }
        }
    }

    fun sendMacAddressCommand() {
        val writeCommand = PPHAxtroFitCommands.MacAddress.writeCommand
        logInfo("Sending mac address command")
        gatt.writeToWithoutResponse(writeId, writeCommand) { e, _ ->
            e?.let {
                sm.dispatchError(it)
                return@writeToWithoutResponse
            }
        }
    }

    fun sendTimeCommand(date: Int) {
        // date is in Unix seconds. Values below BASE_UNIX_TIMESTAMP fail with ParamInvalid, and
        // nothing is written.
        if (date < BASE_UNIX_TIMESTAMP) {
            logError("Sending setTime error: Invalid date")
            sm.dispatchError(PPHTrackerError.ParamInvalid)
            return
        }
        // Converted to Long before multiplying, because seconds times 1000 overflows Int for any
        // value above about 2,147,483.
        val time = Date(date.toLong() * 1000)
        val writeCommand = PPHAxtroFitCommands.SetTime(time).writeCommand
        logInfo("Sending setTime command")
        gatt.writeToWithoutResponse(writeId, writeCommand) { e, _ ->
            e?.let {
                sm.dispatchError(it)
                return@writeToWithoutResponse
            }
            sm.dispatchEnd()
        }
    }

    fun sendProfileCommand(gender: Int, age: Int, height: Int, weight: Int) {
        // A gender int that PPHGender.fromInt cannot map fails with ParamInvalid. Age, height and
        // weight are passed through unchecked.
        val g = PPHGender.fromInt(gender)
        if (g == null) {
            logError("Invalid setProfile params")
            sm.dispatchError(PPHTrackerError.ParamInvalid)
            return
        }
        val profile = PPHUserProfile(g, age, height, weight)
        val writeCommand = PPHAxtroFitCommands.SetProfile(profile).writeCommand
        logInfo("Sending setProfile command")
        gatt.writeToWithoutResponse(writeId, writeCommand) { e, _ ->
            e?.let {
                logError("Sending setProfile command error: $it")
                sm.dispatchError(it)
                return@writeToWithoutResponse
            }
            sm.dispatchEnd()
        }
    }

    fun sendStepsCommand(day: Int) {
        // Built with the PPHAxtroFit2Commands builder. It is the only command sent through
        // writeGatt, which writes with response.
        val command = PPHAxtroFit2Commands.GetSteps(day)
        writeGatt(command.getWriteCommand())
    }

    /**
     * Reports only a failed write to the center. The reply data arrives separately.
     */
    fun writeGatt(command: ByteArray) {
        gatt.writeTo(writeId, command) { e, _ ->
            e?.let {
                logError("Sending command error: $it")
                sm.dispatchError(it)
                return@writeTo
            }
        }
    }

    fun sendMvpaCommand(days: Int, index: Int) {
        // write for HR data
        val writeCommand = PPHAxtroFitCommands.GetHeartRate(index).writeCommand
        gatt.writeToWithoutResponse(writeId, writeCommand) { e, _ ->
            e?.let {
                sm.dispatchError(it)
                return@writeToWithoutResponse
            }
        }
    }
}
