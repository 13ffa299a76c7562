/*
 * Wraps a step count, with a short debug string.
 */
package com.jallelin.pph.tracker.models

data class PPHStepsData(
    val steps: Int,
) {
    override fun toString(): String {
        return "PPHStepsData(${steps})"
    }
}
