// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws the x axis: its labels (through the axis's value formatter and drawLabel), grid lines and line. */
public class XAxisRenderer {
    protected ViewPortHandler mViewPortHandler;
    protected XAxis mXAxis;
    protected Transformer mTrans;
    protected Paint mAxisLabelPaint;
    protected Paint mGridPaint;
    protected float[] mEntries = new float[0];

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint.setStyle(Paint.Style.STROKE);
    }

    /** The label values for the visible range min..max. */
    public void computeAxis(float min, float max) {
        mEntries = mXAxis.computeEntries(min, max);
    }

    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        // Every position other than BOTTOM is drawn as TOP; the library also places inside and
        // both-sided labels.
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        MPPointF anchor = new MPPointF(0.5f, bottom ? 0f : 1f);
        float y = bottom ? mViewPortHandler.getContentRect().bottom + mXAxis.getYOffset()
                : mViewPortHandler.getContentRect().top - mXAxis.getYOffset();
        for (float value : mEntries) {
            float[] pos = {value, 0f};
            mTrans.pointValuesToPixel(pos);
            if (mViewPortHandler.isInBoundsX(pos[0])) {
                // The angle is fixed at 0, ignoring the axis's label rotation.
                drawLabel(c, mXAxis.getValueFormatter().getAxisLabel(value, mXAxis), pos[0], y, anchor, 0f);
            }
        }
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
    }

    public void renderGridLines(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled()) {
            return;
        }
        mGridPaint.setColor(mXAxis.getGridColor());
        mGridPaint.setStrokeWidth(mXAxis.getGridLineWidth());
        mGridPaint.setPathEffect(mXAxis.getGridDashPathEffect());
        for (float value : mEntries) {
            float[] pos = {value, 0f};
            mTrans.pointValuesToPixel(pos);
            c.drawLine(pos[0], mViewPortHandler.getContentRect().top, pos[0], mViewPortHandler.getContentRect().bottom, mGridPaint);
        }
    }

    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawAxisLineEnabled()) {
            return;
        }
        // The library draws the axis line in the axis line colour and width, not the grid colour.
        mGridPaint.setColor(mXAxis.getGridColor());
        mGridPaint.setPathEffect(null);
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? mViewPortHandler.getContentRect().bottom
                : mViewPortHandler.getContentRect().top;
        c.drawLine(mViewPortHandler.getContentRect().left, y, mViewPortHandler.getContentRect().right, y, mGridPaint);
    }
}
