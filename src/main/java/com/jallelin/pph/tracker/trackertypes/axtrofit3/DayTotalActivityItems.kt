/*
 * Unwraps a GetDataResponse into its data; any other argument makes the cast throw.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.models.GetDataResponse

internal object DayTotalActivityItems : (Any?) -> Any? by {
    (it as GetDataResponse<*>).data
}
