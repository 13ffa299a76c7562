// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each line data set through drawLinear: dashed sets onto a chart-sized bitmap that is then
 * drawn onto the chart, the others straight onto the chart's canvas; then the circles.
 */
public class LineChartRenderer extends DataRenderer {
    protected LineDataProvider mChart;
    protected Canvas mBitmapCanvas;
    protected Bitmap mDrawBitmap;
    protected XBounds mXBounds = new XBounds();

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    /** The indices of the entries to draw: from the last at or left of the visible range to the first at or right of it. */
    protected class XBounds {
        public int min;
        public int max;
        public int range;

        public void set(LineDataProvider chart, IDataSet dataSet) {
            float low = chart.getLowestVisibleX();
            float high = chart.getHighestVisibleX();
            int count = dataSet.getEntryCount();
            min = 0;
            while (min + 1 < count && dataSet.getEntryForIndex(min + 1).getX() <= low) {
                min++;
            }
            max = count - 1;
            while (max - 1 >= 0 && dataSet.getEntryForIndex(max - 1).getX() >= high) {
                max--;
            }
            max = Math.max(min, max);
            range = (int) ((max - min) * Math.max(0f, Math.min(1f, mAnimator.getPhaseX())));
        }
    }

    @Override
    public void drawData(Canvas c) {
        int width = (int) mViewPortHandler.getChartWidth();
        int height = (int) mViewPortHandler.getChartHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (mDrawBitmap == null || mDrawBitmap.getWidth() != width || mDrawBitmap.getHeight() != height) {
            mDrawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mDrawBitmap);
        }
        mDrawBitmap.eraseColor(Color.TRANSPARENT);
        // Circles are drawn here per set, and only dashed sets go onto the bitmap; the library
        // draws every set onto the bitmap and draws circles later, in drawExtras.
        for (ILineDataSet set : mChart.getLineData().getDataSets()) {
            if (set.getEntryCount() > 0) {
                mRenderPaint.setStrokeWidth(set.getLineWidth());
                drawLinear(c, set);
                drawCircles(c, set);
            }
        }
        c.drawBitmap(mDrawBitmap, 0, 0, null);
    }

    /** One segment per pair of neighbouring entries, in the colour of the first (stepped: across, then up or down). */
    protected void drawLinear(Canvas c, ILineDataSet dataSet) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        mXBounds.set(mChart, dataSet);
        if (dataSet.isDrawFilledEnabled()) {
            drawLinearFill(c, dataSet, trans, mXBounds);
        }
        // No dash path effect is applied, so dashed sets come out solid, just on the bitmap.
        Canvas canvas = dataSet.isDashedLineEnabled() ? mBitmapCanvas : c;
        // Cubic and horizontal bezier modes fall to straight segments here; the library curves
        // them.
        boolean stepped = dataSet.getMode() == LineDataSet.Mode.STEPPED;
        float phaseY = mAnimator.getPhaseY();
        mRenderPaint.setStyle(Paint.Style.STROKE);
        for (int j = mXBounds.min; j < mXBounds.min + mXBounds.range; j++) {
            Entry e1 = dataSet.getEntryForIndex(j);
            Entry e2 = dataSet.getEntryForIndex(j + 1);
            float[] pts = stepped
                    ? new float[]{e1.getX(), e1.getY() * phaseY, e2.getX(), e1.getY() * phaseY,
                            e2.getX(), e1.getY() * phaseY, e2.getX(), e2.getY() * phaseY}
                    : new float[]{e1.getX(), e1.getY() * phaseY, e2.getX(), e2.getY() * phaseY};
            trans.pointValuesToPixel(pts);
            mRenderPaint.setColor(dataSet.getColor(j));
            canvas.drawLines(pts, mRenderPaint);
        }
    }

    /** Fills below the line, down to the bottom of the content, in the data set's colour (a third opaque). */
    protected void drawLinearFill(Canvas c, ILineDataSet dataSet, Transformer trans, XBounds bounds) {
        Path path = new Path();
        // The library fills down to the position from the set's fill formatter, in the fill colour
        // and fill alpha, not to the content bottom in the line colour.
        float bottom = mViewPortHandler.getContentRect().bottom;
        float[] pt = new float[2];
        float firstX = 0f;
        for (int j = bounds.min; j <= bounds.min + bounds.range; j++) {
            Entry e = dataSet.getEntryForIndex(j);
            pt[0] = e.getX();
            pt[1] = e.getY() * mAnimator.getPhaseY();
            trans.pointValuesToPixel(pt);
            if (j == bounds.min) {
                firstX = pt[0];
                path.moveTo(pt[0], bottom);
            }
            path.lineTo(pt[0], pt[1]);
        }
        path.lineTo(pt[0], bottom);
        path.lineTo(firstX, bottom);
        path.close();
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(dataSet.getColor());
        fill.setAlpha(85);
        c.drawPath(path, fill);
    }

    private void drawCircles(Canvas c, ILineDataSet dataSet) {
        if (!dataSet.isDrawCirclesEnabled()) {
            return;
        }
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        for (int j = mXBounds.min; j <= mXBounds.min + mXBounds.range; j++) {
            Entry e = dataSet.getEntryForIndex(j);
            float[] pt = {e.getX(), e.getY() * mAnimator.getPhaseY()};
            trans.pointValuesToPixel(pt);
            // The library colours circles with the set's circle colours and can draw a hole; this
            // stub uses the line colours and no hole.
            circlePaint.setColor(dataSet.getColor(j));
            c.drawCircle(pt[0], pt[1], dataSet.getCircleRadius(), circlePaint);
        }
    }

    /** A label above each visible point, when no more are visible than the chart's maximum visible value count. */
    @Override
    public void drawValues(Canvas c) {
        float offset = Utils.convertDpToPixel(5f);
        for (ILineDataSet set : mChart.getLineData().getDataSets()) {
            if (!set.isDrawValuesEnabled() || set.getEntryCount() == 0) {
                continue;
            }
            mXBounds.set(mChart, set);
            // Counted per set over visible entries; the library compares the whole data's entry
            // count with the maximum visible count times the x zoom.
            if (mXBounds.range + 1 > mChart.getMaxVisibleCount()) {
                continue;
            }
            applyValueTextStyle(set);
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            for (int j = mXBounds.min; j <= mXBounds.min + mXBounds.range; j++) {
                Entry e = set.getEntryForIndex(j);
                String label = set.getValueFormatter().getPointLabel(e);
                float[] pt = {e.getX(), e.getY() * mAnimator.getPhaseY()};
                trans.pointValuesToPixel(pt);
                c.drawText(label, pt[0], pt[1] - offset, mValuePaint);
            }
        }
    }

    /** Crosshair lines through each selected point. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        mHighlightPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        for (Highlight h : indices) {
            ILineDataSet set = mChart.getLineData().getDataSetByIndex(h.getDataSetIndex());
            float[] pt = {h.getX(), h.getY()};
            mChart.getTransformer(set.getAxisDependency()).pointValuesToPixel(pt);
            c.drawLine(pt[0], mViewPortHandler.getContentRect().top, pt[0], mViewPortHandler.getContentRect().bottom, mHighlightPaint);
            c.drawLine(mViewPortHandler.getContentRect().left, pt[1], mViewPortHandler.getContentRect().right, pt[1], mHighlightPaint);
        }
    }

    public void releaseBitmap() {
        if (mBitmapCanvas != null) {
            mBitmapCanvas.setBitmap(null);
            mBitmapCanvas = null;
        }
        if (mDrawBitmap != null) {
            mDrawBitmap.recycle();
            mDrawBitmap = null;
        }
    }
}
