/*
 * Draws one line over minutes of a day using CustomLineChart, with hour labels on the x axis and
 * limit lines on a right axis whose labels are blank. setData builds a LineChartModel and styles
 * the data set and axes. It adds a limit line labelled with the highest reading in bpm and sizes
 * the y axis to fit every limit line. When exactly three line colors are given, it hands
 * thresholds and colors to the chart's custom renderer, and only then sets the data.
 */
package com.jallelin.h365.common.charts;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class H365LineChartView extends ViewGroup {

    LineChart mLineChart;
    Typeface mFont;

    public H365LineChartView(Context context) {
        super(context);
        this.mFont = this.getDefaultFont(context);
        mLineChart = new CustomLineChart(context);
        this.addView(mLineChart, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The chart fills the whole view.
        getChildAt(0).layout(0, 0, right - left, bottom - top);
    }

    public void setData(List xValues,
                        List yValues,
                        List lineColors,
                        String xAxisLabelColor,
                        List limitLines,
                        int visibleXRangeMinimum,
                        int visibleXRangeMaximum) {

        final LineChartModel lineChartModel = new LineChartModel(xValues, yValues, lineColors, xAxisLabelColor, limitLines, visibleXRangeMinimum, visibleXRangeMaximum);

        LineDataSet lineDataSet = new LineDataSet(lineChartModel.mLineEntries, "");
        lineDataSet.setDrawCircles(false);
        lineDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return "";
            }
        });

        LineData data = new LineData(Collections.singletonList(lineDataSet));

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(lineChartModel.mGranularity);
        xAxis.enableGridDashedLine(5f, 5f, 0);
        xAxis.setGridColor(lineChartModel.mXAxisLabelColor);
        xAxis.setDrawAxisLine(false);
        xAxis.setTypeface(mFont);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(lineChartModel.mXAxisLabelColor);
        // The x axis is pinned to the model's visible minimum and maximum, so the whole range is
        // shown at once.
        xAxis.setAxisMinimum(lineChartModel.mVisibleXRangeMinimum);
        xAxis.setAxisMaximum(lineChartModel.mVisibleXRangeMaximum);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Values are minutes: 780 gives hour 13 and "1PM", 720 gives "12PM" and 90 gives
                // "1AM". Hours 0 and 23 are left blank.
                float hoursValue = value / 60;
                int hours = (int) hoursValue;
                if (hours == 0 || hours == 23) return "";
                if (hours == 12) return "12PM";
                if (hours > 12) return hours - 12 + "PM";
                return hours + "AM";
            }
        });

        YAxis yLeftAxis = mLineChart.getAxisLeft();
        yLeftAxis.setDrawGridLines(false);
        yLeftAxis.setDrawAxisLine(false);
        yLeftAxis.setAxisMinimum(0);
        yLeftAxis.setEnabled(false);

        YAxis yRightAxis = mLineChart.getAxisRight();
        yRightAxis.setDrawGridLines(false);
        yRightAxis.setDrawAxisLine(false);
        yRightAxis.setAxisMinimum(0f);
        yRightAxis.setTypeface(mFont);
        yRightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return "";
            }
        });
        yRightAxis.removeAllLimitLines();

        // The maximum is cut to an int. A peak of 142.7 adds a line at 142 labelled "142bpm" in
        // the x-axis label color, and a peak below 1 adds none.
        int highest = (int) data.getYMax();
        float maxYAxis = highest;
        if (highest != 0) {
            // Appended to the model's own list, so the loop below draws it together with the given
            // limit lines.
            lineChartModel.mLimitLines.add(new LimitLineObject(maxYAxis, highest + "bpm", lineChartModel.mXAxisLabelColor));
        }

        // Raises the axis top to the highest limit line, so every line stays inside the plotted
        // range once the ratio is applied.
        for (LimitLineObject curObject : lineChartModel.mLimitLines) {
            LimitLine limitLine = createLimitLine(curObject);
            maxYAxis = Math.max(maxYAxis, limitLine.getLimit());
            yRightAxis.addLimitLine(limitLine);
        }

        yRightAxis.setAxisMaximum(maxYAxis * lineChartModel.mYAxisExtraSpaceRatio);
        yLeftAxis.setAxisMaximum(maxYAxis * lineChartModel.mYAxisExtraSpaceRatio);

        setLineColorForLimits(lineChartModel);

        mLineChart.setData(data);
        mLineChart.setVisibleXRangeMaximum(lineChartModel.mVisibleXRangeMaximum);
        mLineChart.setMaxVisibleValueCount(lineChartModel.mVisibleXRangeMaximum);
        mLineChart.setScaleEnabled(false);
        mLineChart.setDrawBorders(true);
        mLineChart.setBorderWidth(1f);
        mLineChart.setBorderColor(lineChartModel.mXAxisLabelColor);
        mLineChart.getDescription().setText("");
        mLineChart.getLegend().setEnabled(false);
        mLineChart.setExtraBottomOffset(25f);
        mLineChart.invalidate();
    }

    /**
     * Acts only on a list of exactly three colors. The renderer gets the value of entry 1, then
     * entry 0, then all three colors in list order. The cast requires the chart's renderer to be a
     * CustomLineChartRenderer.
     */
    private void setLineColorForLimits(LineChartModel lineChartModel) {
        int len = lineChartModel.mLineColors.size();
        if (len == 3) {
            int[] colors = new int[len];
            for(int i = 0; i < len; i++) {
                colors[i] = lineChartModel.mLineColors.get(i).color;
            }
            CustomLineChartRenderer renderer = (CustomLineChartRenderer)mLineChart.getRenderer();
            renderer.setLineColorsForLimit(
                    lineChartModel.mLineColors.get(1).value,
                    lineChartModel.mLineColors.get(0).value,
                    colors);
        }
    }

    /**
     * Uses the same asset probe as the bar chart view, returning null when the font file cannot be
     * opened.
     */
    private Typeface getDefaultFont(Context context) {
        try {
            AssetManager am = context.getAssets();
            String filePath = "fonts/ZonaPro-ExtraBold.ttf";
            am.open(filePath).close();
            return Typeface.createFromAsset(am, filePath);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Width and text size are fixed at 1 and 10 here, not taken from the object.
     */
    private LimitLine createLimitLine(LimitLineObject limitLine) {
        LimitLine line = new LimitLine(limitLine.mValue, limitLine.mLabel);
        line.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        line.setTextColor(limitLine.mColor);
        line.setLineColor(limitLine.mColor);
        line.setTypeface(mFont);
        line.setTextSize(10f);
        line.setLineWidth(1f);
        return line;
    }
}
