/*
 * Names every step the Glide HR command sequence can dispatch, including received data and
 * completion.
 */
package com.jallelin.pph.tracker.trackertypes.glidehr

enum class ActionType {
    START,
    PWD,
    ERROR,
    PROFILE,
    TIME,
    STEPS,
    MVPA,
    STEP_DATA,
    MVPA_DATA,
    STEPS_HISTORY,
    STEPS_HISTORY_DATA,
    END,
    DELAY,
    MAC_ADDRESS,
    MAC_ADDRESS_DATA,
}
