// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.LineDataSet;

/** A line data set as the line renderer reads it. */
public interface ILineDataSet extends IDataSet {
    LineDataSet.Mode getMode();

    float getLineWidth();

    boolean isDashedLineEnabled();

    boolean isDrawFilledEnabled();

    boolean isDrawCirclesEnabled();

    float getCircleRadius();
}
