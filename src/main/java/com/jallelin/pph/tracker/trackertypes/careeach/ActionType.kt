/*
 * Enumerates the fourteen kinds a PPHCareeachHRAction can be tagged with through its type.
 */
package com.jallelin.pph.tracker.trackertypes.careeach

enum class ActionType {
    START,
    PWD,
    ERROR,
    PROFILE,
    TIME,
    STEPS,
    MVPA,
    TODAY_STEP_DATA,
    STEP_DATA,
    MVPA_DATA,
    END,
    DELAY,
    MAC_ADDRESS,
    MAC_ADDRESS_DATA
}
