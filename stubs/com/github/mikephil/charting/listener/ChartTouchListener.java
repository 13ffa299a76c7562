// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

/**
 * A chart's touch handling: a tap selects the entry nearest in x (a second tap on it clears the
 * selection), a horizontal drag scrolls the visible range. The gesture listener hears the start,
 * the tap or drag and the end of each gesture.
 */
public class ChartTouchListener implements View.OnTouchListener {
    public enum ChartGesture {
        NONE, DRAG, SINGLE_TAP
    }

    private final BarLineChartBase<?> mChart;
    private final float mDragTriggerDist = Utils.convertDpToPixel(3f);
    private ChartGesture mLastGesture = ChartGesture.NONE;
    private Highlight mLastHighlighted;
    private float mStartX;
    private float mLastX;
    private boolean mDragging;

    public ChartTouchListener(BarLineChartBase<?> chart) {
        mChart = chart;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = mLastX = event.getX();
                mDragging = false;
                if (l != null) {
                    l.onChartGestureStart(event, mLastGesture);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && mChart.isDragEnabled() && Math.abs(event.getX() - mStartX) > mDragTriggerDist) {
                    mDragging = true;
                    mLastGesture = ChartGesture.DRAG;
                }
                if (mDragging) {
                    float dX = event.getX() - mLastX;
                    mLastX = event.getX();
                    mChart.translateX(dX);
                    if (l != null) {
                        l.onChartTranslate(event, dX, 0f);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    mLastGesture = ChartGesture.SINGLE_TAP;
                    if (l != null) {
                        l.onChartSingleTapped(event);
                    }
                    performHighlight(mChart.getHighlightByTouchPoint(event.getX(), event.getY()));
                }
                if (l != null) {
                    l.onChartGestureEnd(event, mLastGesture);
                }
                break;
            // Other actions, second pointers and cancel among them, do nothing in this stub; the
            // library's line and bar touch listener also zooms on a pinch, handles double taps and
            // keeps scrolling after a fling.
            default:
                break;
        }
        return true;
    }

    private void performHighlight(Highlight h) {
        if (h == null || h.equalTo(mLastHighlighted)) {
            mChart.highlightValue(null, true);
            mLastHighlighted = null;
        } else {
            mChart.highlightValue(h, true);
            mLastHighlighted = h;
        }
    }
}
