/*
 * Exposes H365BarChartView to React Native as "H365BarChartView". Each new view gets a listener
 * that sends a "topSelect" event with the tapped bar's index to JavaScript. The "data" prop
 * unpacks a map into one setData call on the view.
 */
package com.jallelin.h365.common.charts;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;

public class H365BarChartViewManager extends SimpleViewManager {

    ReactApplicationContext mCallerContext;

    private static final String REACT_CLASS = "H365BarChartView";

    public H365BarChartViewManager(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }

    @Override
    protected H365BarChartView createViewInstance(ThemedReactContext reactContext) {
        final H365BarChartView barChartView = new H365BarChartView(reactContext);
        barChartView.listener = new ChartValueSelectedListener() {
            @Override
            public void onChartValueSelected(int barIndex) {
                WritableMap event = Arguments.createMap();
                event.putInt("index", barIndex);
                // The event is addressed by the view's id, so JavaScript routes it to the matching
                // component.
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(barChartView.getId(), "topSelect", event);
            }
        };
        return barChartView;
    }


    @ReactProp(name = "data")
    public void setData(H365BarChartView view, ReadableMap data){
        // The keys y, x, labels, colors, limits, visibleXRangeMaximum, xLabelColor, type,
        // chartType and labelColor are read without a presence check. Only fixed and
        // enableBarHighlight have defaults: 0 decimals and false.
        ArrayList<Object> yVal = data.getArray("y").toArrayList();
        ArrayList<Object> xVal = data.getArray("x").toArrayList();
        ArrayList<Object> labelTextColors = data.getArray("labels").toArrayList();
        ArrayList<Object> barColors = data.getArray("colors").toArrayList();
        ArrayList<Object> limits = data.getArray("limits").toArrayList();
        int visibleXRangeMaximum = data.getInt("visibleXRangeMaximum");
        String xAxisLabelColor = data.getString("xLabelColor");
        String type = data.getString("type");
        String chartType = data.getString("chartType");
        String labelColor = data.getString("labelColor");
        int decimalPoint =  data.hasKey("fixed") ? data.getInt("fixed") : 0;
        boolean enableHighlight = data.hasKey("enableBarHighlight") ? data.getBoolean("enableBarHighlight") : false;
        // Argument order matters: x values go in as labels and y values as bar entries. "type"
        // becomes chartFilterType and "chartType" becomes chartType.
        view.setData(xVal, yVal, xAxisLabelColor, labelTextColors, barColors, visibleXRangeMaximum, limits, labelColor, type, chartType, enableHighlight, decimalPoint);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

}
