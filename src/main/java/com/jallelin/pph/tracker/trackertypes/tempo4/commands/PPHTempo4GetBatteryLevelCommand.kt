/*
 * Asks the tracker for its battery state with one request packet and turns the single reply into a
 * PPHBatteryStatus with a level and a charging flag. buildRequest supplies the packet,
 * responsesCompletelyReceived stops collection after the first reply, and handleResponse maps that
 * reply to either data or one PPHTrackerError.
 */
package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBatteryStatus
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse

internal class PPHTempo4GetBatteryLevelCommand : PPHBleCommandV3<PPHBleCommandParams, GetDataResponse<PPHBatteryStatus>>(PPHBleCommandParams()) {
    override val name = "Get Battery Level"
    override val commandIdByte: Short = 0x13
    override val errorByte: Short = 0x93
    /**
     * This must stay below commandIdByte, because property initializers run in declaration order;
     * placed above it, generateBaseByte would read the id before it is set.
     */
    override val baseBytes: List<Short> = generateBaseByte(commandIdByte)

    /**
     * toMutableList makes a copy, so the CRC step works on that copy and the shared baseBytes list
     * is left as it was.
     */
    override fun buildRequest(): List<ShortArray> = listOf(baseBytes.toMutableList().appendCrcByte())

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean = dataResponses.size == 1

    /**
     * Checks run in order: no reply gives ParseFailed, an error reply gives GetBatteryLevelFailed,
     * a reply failing isValidResponse gives Unknown, and a charge status other than 0 or 1 gives
     * InvalidBatteryChargeStatus. For example, a valid reply with 80 at index 1 and 1 at index 2
     * yields batteryLevel 80 and isCharging true.
     */
    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<PPHBatteryStatus> =
        if (dataResponses.isEmpty()) GetDataResponse(data = null, error = PPHTrackerError.ParseFailed)
        else {
            val dataResponse = dataResponses[0]

            if (dataResponse.isErrorResponse(errorByte, 0)) GetDataResponse(data = null, error = PPHTrackerError.GetBatteryLevelFailed)
            else if (!dataResponse.isValidResponse(commandIdByte)) GetDataResponse(data = null, error = PPHTrackerError.Unknown)
            else {
                // Byte 1 holds the battery level, byte 2 the charge status (0 = not charging, 1 = charging).
                when (dataResponse[2]) {
                    0.toShort() -> GetDataResponse(data = PPHBatteryStatus(batteryLevel = dataResponse[1].toInt(), isCharging = false), error = null)
                    1.toShort() -> GetDataResponse(data = PPHBatteryStatus(batteryLevel = dataResponse[1].toInt(), isCharging = true), error = null)
                    else -> GetDataResponse(data = null, error = PPHTrackerError.InvalidBatteryChargeStatus)
                }
            }
        }
}
