/*
 * Exposes a native line chart to React Native under the component name "H365LineChartView". Each
 * JS instance gets its own chart view. The chart's whole configuration comes through the single
 * "data" prop: its point arrays, color thresholds, limit lines and zoom bounds are read and handed
 * to the chart in one setData call.
 */
package com.jallelin.h365.common.charts;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.ArrayList;

public class H365LineChartViewManager extends SimpleViewManager {
    ReactApplicationContext mCallerContext;
    private static final String REACT_CLASS = "H365LineChartView";

    public H365LineChartViewManager(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }

    @Override
    protected H365LineChartView createViewInstance(ThemedReactContext themedReactContext) {
        return new H365LineChartView(themedReactContext);
    }

    /**
     * The "data" map must carry the arrays "y", "x", "colors" and "limits", the ints
     * "visibleXRangeMinimum" and "visibleXRangeMaximum", and the string "xLabelColor". toArrayList
     * turns bridged numbers into Double and bridged objects into HashMap, which is what the chart
     * model casts to.
     */
    @ReactProp(name = "data")
    public void setData(H365LineChartView chart, ReadableMap data) {

        ArrayList yValues = data.getArray("y").toArrayList();
        ArrayList xValues = data.getArray("x").toArrayList();
        ArrayList colorLabels = data.getArray("colors").toArrayList();
        ArrayList limitLinesArray = data.getArray("limits").toArrayList();
        int visibleXRangeMaximum = data.getInt("visibleXRangeMaximum");
        int visibleXRangeMinimum = data.getInt("visibleXRangeMinimum");

        // The argument order differs from the order the values are read in: x comes before y, and
        // the minimum before the maximum.
        chart.setData(
                xValues,
                yValues,
                colorLabels,
                data.getString("xLabelColor"),
                limitLinesArray,
                visibleXRangeMinimum,
                visibleXRangeMaximum);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
