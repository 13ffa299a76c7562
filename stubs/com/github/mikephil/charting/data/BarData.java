// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.data;

import java.util.Arrays;

/** Bar data sets and the width of a bar in x units. */
public class BarData extends ChartData<BarDataSet> {
    private float mBarWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public float getBarWidth() {
        return mBarWidth;
    }
}
