/*
 * Converts the raw bridged lists from the chart props into typed chart data. The x and y numbers
 * become float lists and are then paired into MPAndroidChart Entry points. Color thresholds are
 * sorted from highest value to lowest, the x-axis label color is parsed, and limit lines are
 * built. The zoom bounds are stored unchanged.
 */
package com.jallelin.h365.common.charts;

import android.graphics.Color;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

class LineChartModel {

    /**
     * These fixed defaults are never changed by the constructor: a y-axis headroom multiplier of
     * 1.1 and a granularity of 240.
     */
    float mYAxisExtraSpaceRatio = 1.1f;
    float mGranularity = 240f;

    List<Float> mYValues;
    List<Float> mXValues;

    int mXAxisLabelColor;

    List<LimitLineObject> mLimitLines;
    List<LineColorObject> mLineColors;
    List<Entry> mLineEntries;

    // Zooming
    int mVisibleXRangeMaximum;
    int mVisibleXRangeMinimum;

    public LineChartModel(
        List xValues,
        List yValues,
        List lineColors,
        String xLabelColor,
        List limitLines,
        int visibleXRangeMinimum,
        int visibleXRangeMaximum
    ) {
        mXValues = processDoubleArray(xValues);
        mYValues = processDoubleArray(yValues);
        // Must run after both value lists are converted, because entries are paired from the
        // converted lists.
        mLineEntries = processEntries(mXValues, mYValues);
        mLineColors = processLineColors(lineColors);
        mXAxisLabelColor = Color.parseColor(xLabelColor);
        mLimitLines = LimitLineObject.processLimitLines(limitLines);

        // Zooming
        mVisibleXRangeMaximum = visibleXRangeMaximum;
        mVisibleXRangeMinimum = visibleXRangeMinimum;
    }

    private static List<LineColorObject> processLineColors(List rawLineColors) {
        List<LineColorObject> lineColors = new ArrayList<>();
        for (Object rawLineColor : rawLineColors) {
            lineColors.add(processLineColor(rawLineColor));
        }

        // Sorts in descending order of threshold. For example, values 50, 100 and 0 end up ordered
        // as 100, 50, 0.
        Collections.sort(lineColors, new Comparator<LineColorObject>() {
            @Override
            public int compare(LineColorObject o1, LineColorObject o2) {
                return o2.value - o1.value;
            }
        });
        return lineColors;
    }

    private static LineColorObject processLineColor(Object rawLineColor) {
        HashMap lineColorMap = (HashMap) rawLineColor;

        // The threshold is truncated to an int, so 99.7 becomes 99.
        int value = ((Double) lineColorMap.get("value")).intValue();
        int color = Color.parseColor((String) lineColorMap.get("color"));

        return new LineColorObject(value, color);
    }

    private List<Entry> processEntries(List<Float> xValues, List<Float> yValues) {
        List<Entry> entries = new ArrayList<>();
        // The loop is driven by the y count, so the x list needs at least as many elements as the
        // y list, or get(i) throws. Extra x values are ignored.
        for (int i = 0; i < yValues.size(); i++) {
            entries.add(new Entry(xValues.get(i), yValues.get(i)));
        }
        return entries;
    }

    private List<Float> processDoubleArray(List rawDataArray) {
        List<Float> dataArray = new ArrayList<>();
        if (rawDataArray == null || rawDataArray.size() <= 0) {
            return dataArray;
        }

        // Only the first element is checked for null, and a null there yields an empty list. Every
        // element is cast to Double, so a later null fails when it is unboxed.
        if (rawDataArray.get(0) == null) {
            return dataArray;
        }

        for (int i = 0, size = rawDataArray.size(); i < size; i++) {
            dataArray.add(((Double) rawDataArray.get(i)).floatValue());
        }

        return dataArray;
    }


    static class LineColorObject {

        int value;
        int color;

        LineColorObject(int value, int color) {
            this.value = value;
            this.color = color;
        }
    }
}
