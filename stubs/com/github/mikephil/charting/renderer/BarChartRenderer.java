// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws stacked bars upward from 0, one rectangle per stack value; a label per stack value at
 * its top, when no more bars are visible than the chart's maximum visible value count.
 */
public class BarChartRenderer extends DataRenderer {
    protected BarChart mChart;

    public BarChartRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        float half = data.getBarWidth() / 2f;
        for (BarDataSet set : data.getDataSets()) {
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            int rect = 0;
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float bottom = 0f;
                for (float val : e.getYVals()) {
                    // Every stack value is piled on the running top, so negative values stack down
                    // from the segment before; the library stacks positive values up from zero and
                    // negative values down from zero.
                    float top = bottom + val * mAnimator.getPhaseY();
                    float[] pts = {e.getX() - half, top, e.getX() + half, bottom};
                    trans.pointValuesToPixel(pts);
                    mRenderPaint.setStyle(Paint.Style.FILL);
                    mRenderPaint.setColor(set.getColor(rect++));
                    c.drawRect(pts[0], pts[1], pts[2], pts[3], mRenderPaint);
                    if (set.getBarBorderWidth() > 0f) {
                        mRenderPaint.setStyle(Paint.Style.STROKE);
                        mRenderPaint.setStrokeWidth(set.getBarBorderWidth());
                        // The border is always black here; the library uses the data set's bar
                        // border colour.
                        mRenderPaint.setColor(Color.BLACK);
                        c.drawRect(pts[0], pts[1], pts[2], pts[3], mRenderPaint);
                    }
                    bottom = top;
                }
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        BarData data = mChart.getBarData();
        float low = mChart.getLowestVisibleX();
        float high = mChart.getHighestVisibleX();
        int visible = 0;
        for (BarDataSet set : data.getDataSets()) {
            for (int j = 0; j < set.getEntryCount(); j++) {
                float x = set.getEntryForIndex(j).getX();
                visible += x >= low && x <= high ? 1 : 0;
            }
        }
        // The library instead compares the whole data's entry count with the maximum visible count
        // times the x zoom, not the visible entries.
        if (visible > mChart.getMaxVisibleCount()) {
            return;
        }
        float offset = Utils.convertDpToPixel(4.5f);
        for (BarDataSet set : data.getDataSets()) {
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            applyValueTextStyle(set);
            ValueFormatter formatter = set.getValueFormatter();
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                if (e.getX() < low || e.getX() > high) {
                    continue;
                }
                float top = 0f;
                for (float val : e.getYVals()) {
                    top += val * mAnimator.getPhaseY();
                    String label = formatter.getBarStackedLabel(val, e);
                    float[] pt = {e.getX(), top};
                    trans.pointValuesToPixel(pt);
                    c.drawText(label, pt[0], pt[1] - offset, mValuePaint);
                }
            }
        }
    }

    /** Darkens the selected bars. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        BarData data = mChart.getBarData();
        float half = data.getBarWidth() / 2f;
        mHighlightPaint.setColor(Color.argb(120, 0, 0, 0));
        for (Highlight h : indices) {
            Entry e = data.getEntryForHighlight(h);
            if (e == null) {
                continue;
            }
            float[] pts = {e.getX() - half, e.getY(), e.getX() + half, 0f};
            mChart.getTransformer(data.getDataSetByIndex(h.getDataSetIndex()).getAxisDependency()).pointValuesToPixel(pts);
            c.drawRect(pts[0], pts[1], pts[2], pts[3], mHighlightPaint);
        }
    }
}
