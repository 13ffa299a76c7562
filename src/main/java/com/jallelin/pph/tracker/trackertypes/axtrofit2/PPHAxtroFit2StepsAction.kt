/*
 * Steps request action carrying only how many days to fetch.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2

internal data class PPHAxtroFit2StepsAction(
        val days: Int
) : PPHAxtroFit2Action(ActionType.STEPS)
