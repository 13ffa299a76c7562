/*
 * Defines one BLE command: it builds request frames, decides when all reply frames have arrived,
 * and turns them into a typed response.
 */
package com.jallelin.pph.tracker.models

import java.util.UUID

abstract class PPHBleCommandV3<TParams : PPHBleCommandParams, TResponse : PPHBleCommandResponse>(
    val params: TParams,
    val instanceKey: UUID = UUID.randomUUID()
) {

    abstract val name: String
    abstract val commandIdByte: Short
    abstract val errorByte: Short

    open val shouldMaskRequests: Boolean = false

    abstract fun buildRequest(): List<ShortArray>
    /**
     * Gets both the sent requests and the replies so far, so a command can compare them.
     */
    abstract fun responsesCompletelyReceived(
        dataRequests: List<ShortArray>,
        dataResponses: List<ShortArray>
    ): Boolean

    abstract fun handleResponse(dataResponses: List<ShortArray>): TResponse

    abstract val baseBytes: List<Short>

}
