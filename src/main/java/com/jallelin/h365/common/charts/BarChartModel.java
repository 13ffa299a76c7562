/*
 * Converts raw bridge lists and color strings into what a stacked bar chart needs: x-axis dates,
 * per-bar stack arrays, BarEntry objects, parsed colors, limit lines, and filter and chart types.
 * All conversion happens in the constructor. The bar entries are built from the already processed
 * y values, so that order matters. Afterwards only the average line's value changes, through
 * updateAverageLine.
 */
package com.jallelin.h365.common.charts;

import android.graphics.Color;
import android.util.Log;

import com.github.mikephil.charting.data.BarEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class BarChartModel {

    List<Date> mXValues;
    List<float[]> mYValues;
    List<BarEntry> mBarEntries;
    List<LimitLineObject> mLimitLines;
    LimitLineObject mAverageLimitLine;

    float mBarWidth = 0.6f;
    float mXAxisExtraSpaceRight = .9f;
    float mYAxisExtraSpaceRatio = 1.1f;
    float mGranularity = 1.0f;

    int[] mBarColors;
    int mXAxisTextColor;
    int mLabelTextColor;
    int mVisibleXRangeMaximum;

    boolean mEnableBarHighlight;

    ChartFilterType mChartFilterType;
    ChartType mChartType;

    public BarChartModel(List xValues, List barValues, List barColors, List limitLines, String xAxisTextColor, String labelTextColor, int visibleXRangeMaximum, String chartFilterType, String chartType, boolean enableBarHighlight) {
        this.mXValues = this.processDateArray(xValues);
        this.mYValues = this.processFloatArray(barValues);
        // Because mGranularity is 1, bars sit at x = 0, 1, 2 and so on, which makes each x value
        // equal to a list index. CustomXAxisValueFormatter relies on the same indexing to look up
        // mXValues.
        this.mBarEntries = this.processBarEntries(this.mYValues, mGranularity);
        this.mBarColors = this.parseColors(this.processStringArray(barColors));
        // Color.parseColor throws IllegalArgumentException on an unrecognised color string, so a
        // bad color makes construction fail.
        this.mXAxisTextColor = Color.parseColor(xAxisTextColor);
        this.mLabelTextColor = Color.parseColor(labelTextColor);
        this.mLimitLines = LimitLineObject.processLimitLines(limitLines);
        this.mVisibleXRangeMaximum = visibleXRangeMaximum;
        this.mEnableBarHighlight = enableBarHighlight;
        this.mChartFilterType = this.parseChartFilterType(chartFilterType);
        this.mChartType = this.parseChartType(chartType);
        // The average line is created once here, and updateAverageLine only ever changes its
        // value.
        this.mAverageLimitLine = new LimitLineObject(0.0f, "", Color.argb(153, 255, 92, 0), 3);

        // With no limit lines, the right-hand padding shrinks from 0.9 to 0.6.
        if(this.mLimitLines.size() == 0) {
            this.mXAxisExtraSpaceRight = .6f;
        }
    }

    public void updateAverageLine(float avgValue) {
        this.mAverageLimitLine.setValue(avgValue);
    }

    /**
     * Any string other than "mvpa" or "sleep" falls back to STEPS, and a null string throws
     * NullPointerException from the string switch.
     */
    private ChartType parseChartType(String type) {
        switch(type) {
            case "mvpa":
                return ChartType.MVPA;
            case "sleep":
                return ChartType.SLEEP;
            default:
                return ChartType.STEPS;
        }
    }

    /**
     * Anything other than "months" or "weeks" falls back to DAY.
     */
    private ChartFilterType parseChartFilterType(String type) {
        switch(type) {
            case "months":
                return ChartFilterType.MONTH;
            case "weeks":
                return ChartFilterType.WEEK;
            default:
                return ChartFilterType.DAY;
        }
    }

    private int[] parseColors(List<String> colors) {
        int[] parsedColors = new int[colors.size()];

        for(int i = 0; i < colors.size(); i++) {
            parsedColors[i] = Color.parseColor(colors.get(i));
        }

        return parsedColors;
    }

    /**
     * Entry i gets x = i * granularity. With granularity 1 and three bars, the x values are 0, 1
     * and 2.
     */
    private List<BarEntry> processBarEntries(List<float[]> yValues, float granularity) {
        List<BarEntry> entries = new ArrayList<>();
        float currentXValue = 0f;

        for(float[] barDistribution : yValues) {
            entries.add(new BarEntry(currentXValue, barDistribution));
            currentXValue += granularity;
        }

        return entries;
    }

    private List<String> processStringArray(List<String> stringArray) {
        List<String> newStringArray = new ArrayList<>();

        if(stringArray != null && stringArray.size() > 0) {
            newStringArray.addAll(stringArray);
        }

        return newStringArray;
    }

    /**
     * A date that fails to parse is logged and skipped, so the result can be shorter than the
     * input, and every later date moves down one index.
     */
    private List<Date> processDateArray(List xValues) {
        List<Date> newXValues = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        if(xValues != null && xValues.size() > 0) {
            for(int i = 0; i < xValues.size(); i++) {
                try {
                    newXValues.add(dateFormat.parse((String)xValues.get(i)));
                } catch (ParseException e) {
                    Log.e("CHART_LIBRARY", "error parsing date provided");
                }
            }
        }

        return newXValues;
    }

    /**
     * Every bar takes its stack count from the first bar. Each element is cast to List and then to
     * Double, so a bar shorter than the first throws IndexOutOfBoundsException.
     */
    private List<float[]> processFloatArray(List yValues) {
        List<float[]> newYValues = new ArrayList<float[]>();

        if(yValues!= null && yValues.size() > 0 && yValues.get(0) != null) {
            int barStackCount = ((List)yValues.get(0)).size();

            for (int i = 0; i < yValues.size(); i++) {
                float[] currentBarValues = new float[barStackCount];
                float totalValue = 0f;

                for (int n = 0; n < barStackCount; n++) {
                    totalValue = totalValue + ((Double)((List)yValues.get(i)).get(n)).floatValue();
                }

                for (int j = 0; j < barStackCount; j++) {
                    float currentValue = ((Double)((List)yValues.get(i)).get(j)).floatValue();
                    // In a bar whose total is nonzero, each zero segment becomes 0.00001 so that
                    // no segment is zero. For example, [3.0, 0.0] becomes [3, 0.00001], while an
                    // all-zero bar [0, 0] is left as it is.
                    currentBarValues[j] = totalValue != 0 && currentValue == 0 ? 0.00001f : currentValue;
                }

                newYValues.add(currentBarValues);
            }
        }

        return newYValues;
    }

}
