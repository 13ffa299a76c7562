/*
 * Maps gender to fixed integer codes and back.
 */
package com.jallelin.pph.tracker.models

/**
 * Gender Information
 */
enum class PPHGender(val value: Int) {
    Female(0),
    Male(1);

    companion object {
        /**
         * Any code other than 0 or 1 yields null.
         */
        fun fromInt(value: Int): PPHGender? {
            return when (value) {
                0 -> Female
                1 -> Male
                else -> null
            }
        }
    }
}
