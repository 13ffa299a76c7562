/*
 * Bundles gender, age, height and weight into a PROFILE action.
 */
package com.jallelin.pph.tracker.trackertypes.glidehr

data class PPHGlideHRProfileAction(val gender: Int, val age: Int, val height: Int, val weight: Int) :
    PPHGlideHRAction(
        ActionType.PROFILE
    )
