/*
 * Fetches a server timestamp over HTTP through Retrofit with a Gson converter, in two ways that
 * share only the base URL given at construction. The suspend variant builds a client on each call
 * and wraps the result in a PPHCommandResponse, turning socket timeouts and HTTP errors into
 * ServerTimeNotAvailable with a zero value. The callback variant enqueues an asynchronous call and
 * gives the callback the timestamp on a 200 response that has a body, or null otherwise, logging
 * each outcome.
 */
package com.jallelin.pph.tracker

import com.jallelin.pph.tracker.models.PPHCommandResponse
import com.jallelin.pph.tracker.models.PPHTrackerError
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PPHTimeService(private val url: String) : PPHLoggable {
    // Coroutine-based variant; falls back to ServerTimeNotAvailable on timeout or HTTP error
    suspend fun getTimeStamp(): PPHCommandResponse<Int> {
        // Only SocketTimeoutException and HttpException are caught here; any other exception
        // propagates to the caller.
        try {
            // A new Retrofit instance is built on every call, and Retrofit rejects a base URL
            // whose path does not end in "/" with an IllegalArgumentException, which is not
            // caught.
            val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            val service = retrofit.create(IPPHTimeService::class.java)
            val response = service.getServerTimestampSynchronous()
            return PPHCommandResponse(response.timestamp,null)

        }catch (e: SocketTimeoutException) {
        } catch (e: HttpException) {
        }
         // Reached only after a caught exception; the 0 is paired with the error, so callers must
         // check the error rather than the value.
         return PPHCommandResponse(0,PPHTrackerError.ServerTimeNotAvailable)
    }

    // Callback-based variant; passes null to the callback on failure
    fun getTimeStamp(complete: (Int?) -> Unit) {
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val service = retrofit.create(IPPHTimeService::class.java)

        val call: Call<PPHTimeResponse> =
            service.getServerTimestamp()
        call.enqueue(object : Callback<PPHTimeResponse> {
            override fun onResponse(
                call: Call<PPHTimeResponse>, response: Response<PPHTimeResponse>
            ) {
                val timeResponse = response.body()
                // Any other status, including other 2xx codes, and a 200 without a body are all
                // reported as null.
                if (response.code() == 200 && timeResponse != null) {
                    logInfo("Successfully get server timestamp: ${timeResponse.timestamp}")
                    complete(timeResponse.timestamp)
                }else {
                    logError("Failed to get server timestamp: http-status-code ${response.code()}")
                    complete(null)
                }
            }

            // Network and conversion failures land here, so null is the callback's only failure
            // signal.
            override fun onFailure(call: Call<PPHTimeResponse>, t: Throwable) {
                logError("Failed to get server timestamp: ${t.message}")
                complete(null)
            }
        })
    }
}
