// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.animation;

/** The animation phases; charts here are drawn without animation, at full phase. */
public class ChartAnimator {
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
