/*
 * Declares three distinct, selectable versions of the MVPA calculation.
 */
package com.jallelin.pph.tracker.trackercommon

enum class MvpaCalculationVersion {
    V1, V2, V3
}
