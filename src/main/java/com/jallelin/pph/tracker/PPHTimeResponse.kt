/*
 * Gson model whose JSON "timestamp" field maps to an Int that defaults to 0.
 */
package com.jallelin.pph.tracker

import com.google.gson.annotations.SerializedName

class PPHTimeResponse {
    @SerializedName("timestamp")
    var timestamp: Int = 0
}
