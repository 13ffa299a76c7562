/*
 * Draws line data sets the way the library's LineChartRenderer does, and can paint a single-color
 * line with a vertical gradient of three solid bands split at two y values. setLineColorsForLimit
 * has to run first to fill the colors and pos arrays; drawLinear then builds a shader from them
 * that spans the height of the content rectangle. With several colors per data set, each segment
 * is drawn separately in its entry's color. With a single color, all segments are batched into one
 * drawLines call.
 */
package com.jallelin.h365.common.charts;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CustomLineChartRenderer extends LineChartRenderer {

    /**
     * Reused scratch buffer of x,y pairs. It is converted in place from chart values to pixels and
     * replaced with a larger array when too small.
     */
    private float[] mLineBuffer = new float[4];

    /**
     * range holds the max and min limits, while colors and pos are the six-stop gradient built by
     * setLineColorsForLimit; they stay null until that method runs.
     */
    int[] range;
    int[] colors;
    float[] pos;

    public CustomLineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    protected void drawLinear(Canvas c, ILineDataSet dataSet) {

        int entryCount = dataSet.getEntryCount();

        final boolean isDrawSteppedEnabled = dataSet.getMode() == LineDataSet.Mode.STEPPED;
        // A segment takes 2 points normally and 4 when stepped: start, corner, the same corner
        // again, then end. The corner repeats because drawLines consumes points in pairs.
        final int pointsPerEntryPair = isDrawSteppedEnabled ? 4 : 2;

        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

        float phaseY = mAnimator.getPhaseY();

        mRenderPaint.setStyle(Paint.Style.STROKE);

        Canvas canvas = null;

        // if the data-set is dashed, draw on bitmap-canvas
        if (dataSet.isDashedLineEnabled()) {
            canvas = mBitmapCanvas;
        } else {
            canvas = c;
        }

        mXBounds.set(mChart, dataSet);

        // if drawing filled is enabled
        if (dataSet.isDrawFilledEnabled() && entryCount > 0) {
            drawLinearFill(c, dataSet, trans, mXBounds);
        }

        // more than 1 color
        if (dataSet.getColors().size() > 1) {

            // Each segment needs pointsPerEntryPair * 2 floats, and the replacement buffer is
            // twice that. For example, the initial 4 floats with 2 points per segment grow to 8.
            if (mLineBuffer.length <= pointsPerEntryPair * 2) {
                mLineBuffer = new float[pointsPerEntryPair * 4];
            }

            // Visits only the visible entries, starting at mXBounds.min and covering
            // mXBounds.range entries.
            for (int j = mXBounds.min; j < mXBounds.range + mXBounds.min; j++) {

                Entry e = dataSet.getEntryForIndex(j);
                if (e == null) continue;

                mLineBuffer[0] = e.getX();
                mLineBuffer[1] = e.getY() * phaseY;

                // The last visible entry has no successor, so it becomes a zero-length segment,
                // which the pixel check below skips.
                if (j < mXBounds.max) {
                    e = dataSet.getEntryForIndex(j+1);

                    if (e == null) break;

                    if (isDrawSteppedEnabled) {
                        mLineBuffer[2] = e.getX();
                        mLineBuffer[3] = mLineBuffer[1];
                        mLineBuffer[4] = mLineBuffer[2];
                        mLineBuffer[5] = mLineBuffer[3];
                        mLineBuffer[6] = e.getX();
                        mLineBuffer[7] = e.getY() * phaseY;
                    } else {
                        mLineBuffer[2] = e.getX();
                        mLineBuffer[3] = e.getY() * phaseY;
                    }
                } else {
                    mLineBuffer[2] = mLineBuffer[0];
                    mLineBuffer[3] = mLineBuffer[1];
                }

                trans.pointValuesToPixel(mLineBuffer);

                // Determine the start and end of the line in pixels, and make sure they differ.
                float firstCoordinateX = mLineBuffer[0];
                float firstCoordinateY = mLineBuffer[1];

                // The segment's end is the last point pair written: floats 2 and 3 for plain
                // lines, 6 and 7 for stepped lines.
                float secondCoordinateX = mLineBuffer[pointsPerEntryPair * 2 - 2];
                float secondCoordinateY = mLineBuffer[pointsPerEntryPair * 2 - 1];

                if (firstCoordinateX == secondCoordinateX && firstCoordinateY == secondCoordinateY) continue;

                // Once a segment starts past the right edge, later entries lie further right, so
                // the loop stops instead of continuing.
                if (!mViewPortHandler.isInBoundsRight(firstCoordinateX)) {
                    break;
                }

                // make sure the lines don't do shitty things outside bounds
                if (!mViewPortHandler.isInBoundsLeft(secondCoordinateX)
                        || !mViewPortHandler.isInBoundsTop(Math.max(firstCoordinateY, secondCoordinateY))
                        || !mViewPortHandler.isInBoundsBottom(Math.min(firstCoordinateY, secondCoordinateY))) {
                    continue;
                }

                // here's the actual magic
                mRenderPaint.setColor(dataSet.getColor(j));

                canvas.drawLines(mLineBuffer, 0, pointsPerEntryPair * 2, mRenderPaint);
            }
        } else { // only one color per dataset

            // Every entry contributes pointsPerEntryPair points, which is twice as many floats,
            // and the allocation doubles that again. For example, 10 plain entries need 40 floats
            // and get 80.
            if (mLineBuffer.length < Math.max((entryCount) * pointsPerEntryPair, pointsPerEntryPair) * 2) {
                mLineBuffer = new float[Math.max((entryCount) * pointsPerEntryPair, pointsPerEntryPair) * 4];
            }

            Entry e1, e2;

            e1 = dataSet.getEntryForIndex(mXBounds.min);

            if (e1 != null) {

                int j = 0;
                // Runs range + 1 times and pairs each entry with its predecessor. When x is 0 the
                // predecessor is the entry itself, which gives a zero-length first segment.
                for (int x = mXBounds.min; x <= mXBounds.range + mXBounds.min; x++) {

                    e1 = dataSet.getEntryForIndex(x == 0 ? 0 : (x - 1));
                    e2 = dataSet.getEntryForIndex(x);

                    if (e1 == null || e2 == null) continue;

                    mLineBuffer[j++] = e1.getX();
                    mLineBuffer[j++] = e1.getY() * phaseY;

                    if (isDrawSteppedEnabled) {
                        mLineBuffer[j++] = e2.getX();
                        mLineBuffer[j++] = e1.getY() * phaseY;
                        mLineBuffer[j++] = e2.getX();
                        mLineBuffer[j++] = e1.getY() * phaseY;
                    }

                    mLineBuffer[j++] = e2.getX();
                    mLineBuffer[j++] = e2.getY() * phaseY;
                }

                if (j > 0) {
                    trans.pointValuesToPixel(mLineBuffer);

                    // Floats drawn: (range + 1) segments of pointsPerEntryPair points each. For
                    // example, range 4 with plain lines gives 5 * 2 * 2 = 20 floats, which is 10
                    // points or 5 segments.
                    final int size = Math.max((mXBounds.range + 1) * pointsPerEntryPair, pointsPerEntryPair) * 2;

                    mRenderPaint.setColor(dataSet.getColor());

                    // The gradient applies only after setLineColorsForLimit has filled six colors;
                    // otherwise the line keeps the data set's single color.
                    if(colors != null && colors.length == 6) {
                        mRenderPaint.setShader(
                                new LinearGradient(
                                        0, mViewPortHandler.getContentRect().top,
                                        0, mViewPortHandler.getContentRect().bottom,
                                        colors,
                                        pos,
                                        Shader.TileMode.CLAMP));
                    }

                    canvas.drawLines(mLineBuffer, 0, size, mRenderPaint);
                    // The shader is cleared after drawing because mRenderPaint is shared with
                    // later drawing.
                    mRenderPaint.setShader(null);
                }
            }
        }

        // Clears any path effect left on the shared paint once this data set is drawn.
        mRenderPaint.setPathEffect(null);
    }

    /**
     * Builds a hard-edged three-band gradient by writing each of the first three colors twice,
     * with a start and an end position. Color 0 runs from the top down to maxLimit, color 1 fills
     * the band between the limits, and color 2 covers the rest down to the bottom. It reads the
     * left axis maximum and minimum, so those must already be set. The local range shadows the
     * field of the same name.
     */
    void setLineColorsForLimit(int minLimit, int maxLimit, int[] colors) {
        range = new int[2];
        range[0] = maxLimit;
        range[1] = minLimit;

        float[] _pos = new float[3];

        float maxValue = ((LineChart)mChart).getAxisLeft().getAxisMaximum();
        float minValue = ((LineChart)mChart).getAxisLeft().getAxisMinimum();
        float range = maxValue - minValue;

        // Positions are fractions measured from the top of the axis. For an axis from 0 to 200
        // with limits 50 and 150, they come out as 0.25, 0.75 and 1, which makes pos [0, 0.25,
        // 0.25, 0.75, 0.75, 1].
        _pos[0] = (maxValue - maxLimit) / range ;
        _pos[1] = _pos[0] + (float)(maxLimit - minLimit) / range;
        _pos[2] = 1f  ;

        pos = new float[6];
        this.colors = new int[colors.length * 2];

        int index = 0;
        // Only colors[0] to colors[2] are read, and drawLinear uses the gradient only when the
        // doubled array has length 6, so exactly three colors must be passed.
        for (int i = 0; i < 3; i++) {
            this.colors[index] = colors[i];
            this.colors[index + 1] = colors[i];

            if (i == 0) {
                pos[index] = 0f ;
                pos[index + 1] = _pos[i];
            } else {
                pos[index] = _pos[i - 1];
                pos[index + 1] = _pos[i];
            }
            index += 2;
        }
    }
}
