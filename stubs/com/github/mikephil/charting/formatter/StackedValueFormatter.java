// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.BarEntry;

import java.text.DecimalFormat;

/** Labels stacked bars: each stack value, or (drawWholeStack false) only the top one with the bar's sum. */
public class StackedValueFormatter extends ValueFormatter {
    private final boolean mDrawWholeStack;
    private final String mSuffix;
    private final DecimalFormat mFormat;

    public StackedValueFormatter(boolean drawWholeStack, String suffix, int decimals) {
        mDrawWholeStack = drawWholeStack;
        mSuffix = suffix;
        StringBuilder pattern = new StringBuilder("###,###,###,##0");
        for (int i = 0; i < decimals; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        mFormat = new DecimalFormat(pattern.toString());
    }

    @Override
    public String getBarStackedLabel(float value, BarEntry entry) {
        float[] vals = entry.getYVals();
        if (!mDrawWholeStack && vals != null) {
            return vals[vals.length - 1] == value ? mFormat.format(entry.getY()) + mSuffix : "";
        }
        return mFormat.format(value) + mSuffix;
    }
}
