/*
 * Callback that receives the index of the chart bar that was selected.
 */
package com.jallelin.h365.common.charts;

interface ChartValueSelectedListener {
    public void onChartValueSelected(int barIndex);
}
