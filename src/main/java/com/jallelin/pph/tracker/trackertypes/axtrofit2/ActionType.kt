/*
 * Lists every step and incoming-data event that the command center's dispatch switch handles.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit2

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
    END,
    DELAY,
    MAC_ADDRESS,
    MAC_ADDRESS_DATA
}
