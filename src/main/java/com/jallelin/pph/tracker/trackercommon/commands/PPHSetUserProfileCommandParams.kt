/*
 * Holds the profile values the set-user-profile command writes into its request, and strideLength
 * defaults to 80 when not given.
 */
package com.jallelin.pph.tracker.trackercommon.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHGender

internal data class PPHSetUserProfileCommandParams(
    val gender: PPHGender,
    val age: Int,
    val height: Int,
    val weight: Int,
    val strideLength: Int = 80,
) : PPHBleCommandParams()
