package com.jallelin.pph.tracker.models

/**
 * Moderate And Vigorous Physical Activity
 */
data class PPHMVPA(
    val moderate: Int,
    val vigorous: Int,
)
