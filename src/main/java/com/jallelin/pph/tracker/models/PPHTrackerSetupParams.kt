/*
 * Parses optional setup flags from a string map in the constructor, logging the raw map before
 * parsing and the result after, and each flag stays null when its key is absent.
 */
package com.jallelin.pph.tracker.models

import com.jallelin.pph.tracker.getLogger

class PPHTrackerSetupParams(parameters: Map<String, String>) {
    var enableSleepTracking: Boolean? = null
        private set
    var showPermissionPopup: Boolean? = null
        private set

    init {
        getLogger()?.info("", "Raw tracker-setup-params params: $parameters")

        // toBoolean gives true only for "true" in any case, so any other value that is present
        // becomes false.
        enableSleepTracking = parameters["enableSleepTracking"]?.toBoolean()
        showPermissionPopup = parameters["showPermissionPopup"]?.toBoolean()

        getLogger()?.info("", "Parsed tracker-setup-params object: $this")
    }

    override fun toString(): String {
        return "PPHTrackerSetupParams(" +
                "enableSleepTracking=$enableSleepTracking," +
                "showPermissionPopup=$showPermissionPopup," +
                ")"
    }
}
