// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.utils;

/** A point, here the anchor of a label relative to its bounds (0.5, 0 = top centre). */
public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
