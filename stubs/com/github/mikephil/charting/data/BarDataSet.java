// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/** Stacked bars; stack value k of bar j takes colour j * stackSize + k (the colours repeat). */
public class BarDataSet extends DataSet<BarEntry> {
    private float mBarBorderWidth = 0f;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    /** In dp; 0 draws no border. */
    public void setBarBorderWidth(float width) {
        mBarBorderWidth = Utils.convertDpToPixel(width);
    }

    public float getBarBorderWidth() {
        return mBarBorderWidth;
    }
}
