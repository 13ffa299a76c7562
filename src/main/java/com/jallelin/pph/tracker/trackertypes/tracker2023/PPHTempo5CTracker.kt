/*
 * Reads the tracker identifier for a Tempo 5C by sending its own get-uid command over the
 * tracker's gatt link instead of using the base 2023 tracker's call. Every other behaviour comes
 * from PPHTracker2023.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023

import android.app.Activity
import android.content.Context
import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.coreble.PPHBleActivityEventManager
import com.jallelin.pph.tracker.coreble.PPHPermissionManager
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.trackertypes.tracker2023.commands.PPHTempo5CGetUidCommand

class PPHTempo5CTracker(
    context: Context,
    activity: Activity,
    config: PPHTrackerConfiguration,
    permissionManager: PPHPermissionManager,
    activityEventManager: PPHBleActivityEventManager,
) : PPHTracker2023(context, activity, config, permissionManager, activityEventManager) {

    override val TAG = "Tempo5C"

    /**
     * On a failed command the callback gets the error and an empty string. On success, a response
     * with no data is reported as "UNKNOWN".
     */
    override fun getMacAddress(complete: (e: PPHTrackerError?, macAddress: String?) -> Unit) {
        gatt.executeCommand(PPHTempo5CGetUidCommand()) { res, err ->
            if (err != null) {
                logger?.error(TAG, "Error during get-mac-address (tracker-identifier) : $err")
                complete(err, "")
                return@executeCommand
            }
            logger?.info(TAG, "Get-mac-address (tracker-identifier) result: $res")
            complete(null, res?.data ?: "UNKNOWN")
        }
    }
}
