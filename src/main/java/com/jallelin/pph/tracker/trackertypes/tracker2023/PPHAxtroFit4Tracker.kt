package com.jallelin.pph.tracker.trackertypes.tracker2023

import android.app.Activity
import android.content.Context
import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.coreble.PPHBleActivityEventManager
import com.jallelin.pph.tracker.coreble.PPHPermissionManager
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.models.PPHTrackerError

/**
 * Uses the tracker 2023 protocol; the only difference is the prefix "AF4-" added to the tracker identifier.
 */
class PPHAxtroFit4Tracker(
    context: Context,
    activity: Activity,
    config: PPHTrackerConfiguration,
    permissionManager: PPHPermissionManager,
    activityEventManager: PPHBleActivityEventManager,
) : PPHTracker2023(context, activity, config, permissionManager, activityEventManager) {

    override val TAG = "AxtroFit4"

    /**
     * Reports the base tracker's identifier with "AF4-" prepended; for example, a base result "X1"
     * becomes "AF4-X1". A failed base call is passed on as it is, without the prefix.
     */
    override fun getMacAddress(complete: (e: PPHTrackerError?, macAddress: String?) -> Unit) {
        super.getMacAddress { err, res ->
            if (err != null) return@getMacAddress complete(err, res)
            val prefixedTrackerIdentifier = "AF4-$res"
            // The log shows the prefixed value, not the raw base result.
            logger?.info(
                TAG,
                "Get-mac-address (tracker-identifier) with prefix result: $prefixedTrackerIdentifier"
            )
            complete(null, prefixedTrackerIdentifier)
        }
    }
}
