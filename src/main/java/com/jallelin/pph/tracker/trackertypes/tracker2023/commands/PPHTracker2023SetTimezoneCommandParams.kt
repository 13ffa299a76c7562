/*
 * Holds the offset, in hours from GMT, that PPHTracker2023SetTimezoneCommand encodes into its
 * request.
 */
package com.jallelin.pph.tracker.trackertypes.tracker2023.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams

data class PPHTracker2023SetTimezoneCommandParams(
    val timezoneOffsetHoursToGMT: Double // must be -12 ~ +14
) : PPHBleCommandParams()
