// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.components;

/** A y axis, left or right of the content; its range has 10% room below and above the data. */
public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mAxisDependency;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
        mYOffset = 0f;
        mSpacePercent = 10f;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }
}
