/*
 * Chooses and constructs the tracker facade for a configuration. One companion function dispatches
 * first on configuration.type and, for BLE trackers, on configuration.deviceModel. It passes the
 * context, activity and configuration to every facade, and the permission and activity-event
 * managers only to BLE ones. No state is kept between calls; each call returns a new instance, and
 * an unmatched type ends in an exception.
 */
package com.jallelin.pph.tracker

import android.app.Activity
import android.content.Context
import com.jallelin.pph.tracker.coreble.PPHBleActivityEventManager
import com.jallelin.pph.tracker.coreble.PPHBleFacade
import com.jallelin.pph.tracker.coreble.PPHPermissionManager
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.trackertypes.ixsanex.PPHIxsanex
import com.jallelin.pph.tracker.trackertypes.axtrofit3.PPHAxtroFit3Tracker
import com.jallelin.pph.tracker.trackertypes.samsunghealth.PPHSamsungHealth
import com.jallelin.pph.tracker.trackertypes.tempo4.PPHTempo4Tracker
import com.jallelin.pph.tracker.trackertypes.tracker2023.PPHAxtroFit4Tracker
import com.jallelin.pph.tracker.trackertypes.tracker2023.PPHTempo5CTracker

class PPHTrackerFacadeFactory {
    companion object {
        /**
         * A tracker facade factory function
         * @param context The app context
         * @param configuration The [PPHTrackerConfiguration] of the given tracker
         * @param permissionManager [PPHPermissionManager] manages ble and location permissions
         * @param activityEventManager [PPHBleActivityEventManager] manage lifecycle functions for source initiated events
         * @param activity The current caller [Activity]
         * @return The implemented [IPPHTrackerFacade] of the given tracker type
         */
        fun buildFacade(
            context: Context,
            configuration: PPHTrackerConfiguration,
            permissionManager: PPHPermissionManager,
            activityEventManager: PPHBleActivityEventManager,
            activity: Activity
        ): IPPHTrackerFacade {
            // The logger may be null, in which case nothing is logged; the configuration is
            // rendered through its string form.
            logger?.info("", "Build tracker facade with configuration: $configuration")
            // Matching is exact and case-sensitive, so "samsunghealth" matches no branch and
            // reaches the throw below.
            when (configuration.type) {
                "SamsungHealth" -> {
                    // The non-BLE facades receive neither the permission manager nor the
                    // activity-event manager.
                    return PPHSamsungHealth(context, activity, configuration)
                }
                "Ixsanex" -> {
                    return PPHIxsanex(activity, configuration)
                }
                "BLETracker" -> {
                    // Models are compared as literal strings: "AXTRO4" yields PPHAxtroFit4Tracker,
                    // while an unlisted model such as "AXTRO5" leaves this when and reaches the
                    // generic facade.
                    when (configuration.deviceModel) {
                        "AXTRO3" -> return PPHAxtroFit3Tracker(
                            context,
                            activity,
                            configuration,
                            permissionManager,
                            activityEventManager
                        )
                        "1963" -> return PPHTempo4Tracker(
                            context,
                            activity,
                            configuration,
                            permissionManager,
                            activityEventManager
                        )
                        "AXTRO4" -> return PPHAxtroFit4Tracker(
                            context,
                            activity,
                            configuration,
                            permissionManager,
                            activityEventManager
                        )
                        "2228" -> return PPHTempo5CTracker(
                            context,
                            activity,
                            configuration,
                            permissionManager,
                            activityEventManager
                        )
                    }
                    // Unknown device models fall back to the generic BLE facade
                    return PPHBleFacade(context, activity, configuration).apply {
                        // The generic facade receives both managers by property assignment after
                        // construction, not as constructor arguments like the model-specific
                        // trackers.
                        this.permissionManager = permissionManager
                        this.activityEventManager = activityEventManager
                    }
                }
            }
            // Reached for any type other than the three listed; callers get a plain Exception.
            throw Exception("No such tracker type")
        }
    }
}
