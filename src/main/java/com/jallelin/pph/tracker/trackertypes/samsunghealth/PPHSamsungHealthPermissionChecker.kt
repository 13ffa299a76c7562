/*
 * Connects to the Samsung Health data store and makes sure the app has read permission for steps,
 * heart rate and exercise, plus sleep when requested. The outcome goes to a single callback: null
 * on success, or a tracker error. requestPermission stores the callback and setup flags, then
 * starts the connection. When the connection succeeds, the listener checks the current grants and
 * then either reports the result or, if the popup flag is true, asks the user through the
 * activity. The flags are read by requiredPermissions, so they must be set before connectService
 * runs.
 */
package com.jallelin.pph.tracker.trackertypes.samsunghealth

import android.app.Activity
import android.content.Context
import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerError.SamsungHealthNotAvailable
import com.jallelin.pph.tracker.models.PPHTrackerError.SamsungHealthPermissionsNotGranted
import com.jallelin.pph.tracker.models.PPHTrackerSetupParams
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDataStore.ConnectionListener
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType

internal class PPHSamsungHealthPermissionChecker(
    context: Context,
    private val activity: Activity
) : PPHLoggable {
    private val stepCountPermissionKey = PermissionKey("com.samsung.health.step_count", PermissionType.READ)
    private val heartRatePermissionKey = PermissionKey("com.samsung.health.heart_rate", PermissionType.READ)
    private val exercisePermissionKey = PermissionKey("com.samsung.health.exercise", PermissionType.READ)
    private val sleepPermissionKey = PermissionKey("com.samsung.health.sleep", PermissionType.READ)
    private val sleepStagePermissionKey = PermissionKey("com.samsung.health.sleep_stage", PermissionType.READ)
    /**
     * Holds the caller's callback until the asynchronous connection or permission result arrives.
     * Each requestPermission call replaces it, so only the latest caller is notified.
     */
    private var complete: ((PPHTrackerError?) -> Unit)? = null
    val healthDataStore = HealthDataStore(context, object : ConnectionListener {
        override fun onConnected() {
            logInfo("Samsung Health Connected")

            // Check whether the permissions that this application needs are acquired
            if (!isPermissionAcquired()) {
                // The flag is nullable and only true opens the dialog; false or null reports the
                // not-granted error instead.
                if (showPermissionPopup == true) {
                    getPermissions()
                } else {
                    complete?.invoke(SamsungHealthPermissionsNotGranted)
                }
            } else {
                complete?.invoke(null)
            }
        }

        override fun onConnectionFailed(error: HealthConnectionErrorResult) {
            logError("Samsung Health Connection Failed " + error.errorCode)
            // A connection failure is reported as the service being unavailable, which is kept
            // separate from a permission refusal.
            complete?.invoke(SamsungHealthNotAvailable)
        }

        override fun onDisconnected() {
            logInfo("Samsung Health Disconnected")
        }
    })
    /**
     * Property initializers run in declaration order, so healthDataStore is already built when it
     * is passed here.
     */
    private val permissionManager = HealthPermissionManager(healthDataStore)
    private var showPermissionPopup: Boolean? = null
    private var enableSleepTracking: Boolean? = null

    private fun requiredPermissions(): Set<PermissionKey> {
        val basePermissions = mutableSetOf(
            stepCountPermissionKey,
            heartRatePermissionKey,
            exercisePermissionKey
        )
        // For example, enableSleepTracking true yields five keys (three base plus two sleep);
        // false or null yields the three base keys.
        return if (enableSleepTracking == true) {
            basePermissions.plus(mutableSetOf(sleepPermissionKey, sleepStagePermissionKey))
        } else {
            basePermissions
        }
    }

    fun requestPermission(setupParams: PPHTrackerSetupParams, complete: (PPHTrackerError?) -> Unit) {
        logInfo("Connecting to Samsung Health")
        this.complete = complete
        showPermissionPopup = setupParams.showPermissionPopup
        enableSleepTracking = setupParams.enableSleepTracking
        // Returns at once; the result reaches complete later, through onConnected or
        // onConnectionFailed.
        healthDataStore.connectService()
    }

    fun isPermissionAcquired(): Boolean {
        logInfo("Checking if permissions are acquired")
        return try {
            val resultMap: Map<PermissionKey, Boolean> =
                permissionManager.isPermissionAcquired(requiredPermissions())

            // Check whether the permissions that this application needs are acquired
            val allGranted = !resultMap.containsValue(false)
            logInfo("All permissions granted: $allGranted")
            allGranted
        } catch (e: Exception) {
            logError("Checking Permissions Error: ${e.message}")
            // A failed check counts as not granted, so with the popup flag set onConnected goes on
            // to request the permissions.
            false
        }
    }

    fun getPermissions() {
        logInfo("Getting Permissions")
        try {
            // The user's answer comes back asynchronously through the result listener, not as a
            // return value.
            permissionManager.requestPermissions(requiredPermissions(), activity)
                .setResultListener { result ->
                    val resultMap = result.resultMap
                    logInfo("Permission result callback")
                    logInfo(resultMap.entries.toString())
                    // Check whether the permissions for reading data are granted
                    if (resultMap.containsValue(false)) {
                        complete?.invoke(SamsungHealthPermissionsNotGranted)
                    } else {
                        complete?.invoke(null)
                    }
                }
        } catch (e: Exception) {
            logError("Getting Permissions Error: ${e.message}")
            // An exception while requesting is reported the same way as a refusal by the user.
            complete?.invoke(SamsungHealthPermissionsNotGranted)
        }
    }
}
