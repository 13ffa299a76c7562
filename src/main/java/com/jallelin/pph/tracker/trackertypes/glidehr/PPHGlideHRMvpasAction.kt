/*
 * MVPA request action carrying day count, user age and reference time.
 */
package com.jallelin.pph.tracker.trackertypes.glidehr

import java.util.Date

internal data class PPHGlideHRMvpasAction(
    val days: Int,
    val age: Int,
    val now: Date
) : PPHGlideHRAction(ActionType.MVPA)
