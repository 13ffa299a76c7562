/*
 * Two Retrofit GETs of the base URL itself: one returns a Call, one suspends.
 */
package com.jallelin.pph.tracker

import retrofit2.Call
import retrofit2.http.GET

interface IPPHTimeService {

    @GET(".")
    fun getServerTimestamp(): Call<PPHTimeResponse>

    @GET(".")
    suspend fun getServerTimestampSynchronous(): PPHTimeResponse
}
