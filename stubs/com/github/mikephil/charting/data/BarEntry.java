// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.data;

/** A stacked bar: its y is the sum of its stack values. */
public class BarEntry extends Entry {
    private final float[] mYVals;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        mYVals = vals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float val : vals) {
            sum += val;
        }
        return sum;
    }

    public float[] getYVals() {
        return mYVals;
    }
}
