/*
 * Tags each step of a tracker session and each kind of incoming event.
 */
package com.jallelin.pph.tracker.trackertypes.tempox

enum class ActionType {
    START, PWD, ERROR,
    PROFILE, TIME, STEPS, MVPA,
    STEP_DATA, MVPA_DATA,
    END, DELAY,
    MAC_ADDRESS, MAC_ADDRESS_DATA
}
