/*
 * Fraction pairs bounding the light, moderate and vigorous bands, with a 0.01 gap between adjacent
 * bands.
 */
package com.jallelin.pph.tracker.trackercommon

enum class PPHMVPAMaxHeartRateRatios(val value: Double) {

    LIGHT_LOWER_RATIO          (0.570),
    LIGHT_UPPER_RATIO          (0.630),
    MODERATE_LOWER_RATIO       (0.640),
    MODERATE_UPPER_RATIO       (0.750),
    VIGOROUS_LOWER_RATIO       (0.760),
    VIGOROUS_UPPER_RATIO       (0.950);

}
