/*
 * Time grouping of chart values; it selects the x-axis date label pattern.
 */
package com.jallelin.h365.common.charts;

enum ChartFilterType {
    DAY, WEEK, MONTH
}
