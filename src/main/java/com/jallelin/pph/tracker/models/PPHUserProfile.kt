/*
 * Holds a user profile's gender, age, height and weight as immutable values.
 */
package com.jallelin.pph.tracker.models

data class PPHUserProfile(
        val gender: PPHGender,
        val age: Int,
        val height: Int,
        val weight: Int
)
