// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** Maps values of one y axis to pixels in the content rectangle and back, for the visible x range. */
public class Transformer {
    protected final ViewPortHandler mViewPortHandler;
    private float mXMin;
    private float mXRange = 1f;
    private float mYMin;
    private float mYRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** The visible x range starts at xChartMin and spans deltaX; the y axis spans deltaY from yChartMin. */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mXMin = xChartMin;
        mXRange = deltaX == 0f ? 1f : deltaX;
        mYMin = yChartMin;
        mYRange = deltaY == 0f ? 1f : deltaY;
    }

    /** Turns x, y value pairs into pixel pairs in place. */
    public void pointValuesToPixel(float[] pts) {
        RectF rect = mViewPortHandler.getContentRect();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = rect.left + (pts[i] - mXMin) / mXRange * rect.width();
            pts[i + 1] = rect.bottom - (pts[i + 1] - mYMin) / mYRange * rect.height();
        }
    }

    /** Turns pixel pairs into x, y value pairs in place. */
    public void pixelsToValue(float[] pixels) {
        RectF rect = mViewPortHandler.getContentRect();
        for (int i = 0; i + 1 < pixels.length; i += 2) {
            pixels[i] = mXMin + (pixels[i] - rect.left) / rect.width() * mXRange;
            pixels[i + 1] = mYMin + (rect.bottom - pixels[i + 1]) / rect.height() * mYRange;
        }
    }
}
