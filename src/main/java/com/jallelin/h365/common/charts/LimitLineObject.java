/*
 * Holds one horizontal reference line for the chart, with its value, label, color and width. It
 * also builds a list of these lines from the maps that arrive over the bridge.
 */
package com.jallelin.h365.common.charts;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class LimitLineObject {

    float mValue;
    String mLabel;
    int mColor;
    int mWidth;

    /**
     * The width defaults to 1 when no width is given.
     */
    LimitLineObject(float value, String label, int color) {
        this(value, label, color, 1);
    }

    LimitLineObject(float value, String label, int color, int width) {
        mValue = value;
        mLabel = label;
        mColor = color;
        mWidth = width;
    }

    public void setValue(float value) {
        mValue = value;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    static List<LimitLineObject> processLimitLines(List rawLimitLines) {
        List<LimitLineObject> limitLines = new ArrayList<>();
        for (Object rawLimitLine : rawLimitLines) {
            limitLines.add(processLimitLine(rawLimitLine));
        }
        return limitLines;
    }

    /**
     * Each raw entry must be a HashMap holding a Double "value", a String "label" and a "color"
     * string that Color.parseColor accepts, such as "#FF0000". A wrong type raises
     * ClassCastException, and an unknown color raises IllegalArgumentException.
     */
    private static LimitLineObject processLimitLine(Object rawLimitLine) {
        HashMap limitLineMap = (HashMap) rawLimitLine;

        float value = ((Double) limitLineMap.get("value")).floatValue();
        String label = (String) limitLineMap.get("label");
        String color = (String) limitLineMap.get("color");

        return new LimitLineObject(value, label, Color.parseColor(color));
    }
}
