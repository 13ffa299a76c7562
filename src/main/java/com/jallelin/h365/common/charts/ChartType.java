/*
 * Kind of measurement charted; BarChartModel maps "mvpa" and "sleep" and defaults to STEPS.
 */
package com.jallelin.h365.common.charts;

enum ChartType {
    MVPA, STEPS, SLEEP
}
