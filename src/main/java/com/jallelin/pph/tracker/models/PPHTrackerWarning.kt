/*
 * Lists tracker warnings; only non-compliant data is defined.
 */
package com.jallelin.pph.tracker.models

enum class PPHTrackerWarning {
    NON_COMPLIANT_DATA
}
