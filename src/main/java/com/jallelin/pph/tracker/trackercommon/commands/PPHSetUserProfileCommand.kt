/*
 * Builds the set-user-profile request by writing gender, age, height, weight and stride length
 * into slots 1 to 5 of a copy of the base frame, then reads one reply. handleResponse checks for
 * the error frame first. It then accepts a frame led by commandIdByte whose bytes 1 to 14 are zero
 * and reports Unknown for anything else.
 */
package com.jallelin.pph.tracker.trackercommon.commands

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHGender
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.appendCrcByte
import com.jallelin.pph.tracker.utils.generateBaseByte
import com.jallelin.pph.tracker.utils.isAllZeros
import com.jallelin.pph.tracker.utils.isErrorResponse
import com.jallelin.pph.tracker.utils.isValidResponse
import java.security.InvalidParameterException

internal class PPHSetUserProfileCommand(params: PPHSetUserProfileCommandParams) :
    PPHBleCommandV3<PPHSetUserProfileCommandParams, GetDataResponse<Boolean>>(params) {

    override val name: String = "Set User Profile"
    override val commandIdByte: Short = 0x02
    override val errorByte: Short = 0x82
    override val baseBytes =
        generateBaseByte(commandIdByte)

    override fun buildRequest(): List<ShortArray> {
        val data = baseBytes.toMutableList()
        params.run {
            logger?.info(
                this@PPHSetUserProfileCommand::class.java.name,
                "Build-request for set-profile-command: gender:$gender/age:$age/height:$height/weight:$weight",
            )
            // Throws InvalidParameterException before any byte is written when PPHGender.fromInt
            // gives null for the ordinal.
            if (PPHGender.fromInt(gender.ordinal) == null) throw InvalidParameterException()
            // Gender is sent as its enum ordinal, so its position in PPHGender sets the value on
            // the wire.
            data[1] = gender.ordinal.toShort()
            data[2] = age.toShort()
            data[3] = height.toShort()
            data[4] = weight.toShort()
            data[5] = strideLength.toShort()
        }

        return listOf(data.appendCrcByte())
    }

    override fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>,
    ) = dataResponses.size == 1

    override fun handleResponse(dataResponses: List<ShortArray>): GetDataResponse<Boolean> {
        val data = dataResponses.first()
        // An error frame returns SetProfileFailed before the zero-content check runs.
        val isErrorResponse = data.isErrorResponse(errorByte, 0)
        if (isErrorResponse) {
            return GetDataResponse(false, PPHTrackerError.SetProfileFailed)
        }

        val isValidResponse = data.isValidResponse(commandIdByte)
        // bytes 1..14 of a successful response are all zero
        if (isValidResponse && data.slice(1..14).isAllZeros()) {
            return GetDataResponse(true, null)
        }

        return GetDataResponse(false, PPHTrackerError.Unknown)
    }
}
