package com.jallelin.pph.tracker.trackertypes.ixsanex

import android.app.Activity
import com.ixsanex.sdk.IxsanexManager
import com.ixsanex.sdk.callback.CheckAuthorizeCallback
import com.ixsanex.sdk.callback.LoginCallback
import com.ixsanex.sdk.model.ErrorInfo
import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.models.PPHTrackerError
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PPHIxsanexPermissionChecker(private val activity: Activity) : PPHLoggable {

    /**
     * Requests permission via the Ixsanex API.
     *
     * @param complete A callback to handle the result of the request.
     */
    fun requestPermission(
        complete: (PPHTrackerError?) -> Unit,
    ) {
        logInfo("Getting Ixsanex authorization tokens via user login")
        // Failure and cancellation both report IxsanexPermissionNotGranted, so the caller cannot
        // tell them apart.
        IxsanexManager.getInstance().authorize(object : LoginCallback {
            override fun onLoginSuccess() {
                logInfo("Ixsanex login success")
                complete(null)
            }

            override fun onLoginFailed(err: ErrorInfo?) {
                logError("Ixsanex login failed $err")
                complete(PPHTrackerError.IxsanexPermissionNotGranted)
            }

            override fun onLoginCancelled() {
                logInfo("Ixsanex login cancelled")
                complete(PPHTrackerError.IxsanexPermissionNotGranted)
            }
        }, activity)
    }

    /**
     * Checks if the permission has been acquired via the Ixsanex API.
     *
     * @return A boolean indicating whether the permission has been acquired.
     */
    suspend fun isPermissionAcquired(): Boolean {
        logInfo("Checking Ixsanex authorization (is token active)")

        // suspendCoroutine is not cancellable, so if neither callback fires the caller stays
        // suspended. A second resume would throw IllegalStateException.
        return suspendCoroutine { continuation ->
            IxsanexManager.getInstance().checkAuthorization(object : CheckAuthorizeCallback {
                override fun onAuthorizationSuccess() {
                    logInfo("Ixsanex authorization success (token active)")
                    // Token active
                    continuation.resume(true)
                }

                // err is neither logged nor returned; only false reaches the caller.
                override fun onAuthorizationFailed(err: ErrorInfo?) {
                    logError("Ixsanex authorization failure (invalid token)")
                    // Invalid token
                    continuation.resume(false)
                }
            })
        }

    }
}
