// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.components;

/** The x axis, its labels below (or above) the content. */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
