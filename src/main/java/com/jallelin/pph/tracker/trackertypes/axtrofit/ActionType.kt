/*
 * Names each step the command center can dispatch, both commands and received replies.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit

enum class ActionType {
    START,
    PWD,
    ERROR,
    PROFILE,
    TIME,
    TODAY_STEPS,
    TODAY_STEPS_DATA,
    MVPA,
    MVPA_DATA,
    END,
    DELAY,
    MAC_ADDRESS,
    MAC_ADDRESS_DATA,
}
