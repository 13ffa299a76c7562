/*
 * Line chart that installs CustomLineChartRenderer during initialization and releases that
 * renderer's bitmap when the view is detached from the window.
 */
package com.jallelin.h365.common.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

public class CustomLineChart extends LineChart{

    public CustomLineChart(Context context) {
        super(context);
    }

    public CustomLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        // init() runs from the superclass constructors, so replacing mRenderer here means all
        // three constructors end up with the custom renderer.
        mRenderer = new CustomLineChartRenderer(this, mAnimator, mViewPortHandler);
    };

    public LineData getLineData(){
        // Returns the chart's data field directly, typed as LineData.
        return mData;
    }

    @Override
    protected void onDetachedFromWindow() {
        // releases the bitmap in the renderer
        if (mRenderer != null && mRenderer instanceof CustomLineChartRenderer) {
            ((CustomLineChartRenderer)mRenderer).releaseBitmap();
        }
        super.onDetachedFromWindow();
    }
}
