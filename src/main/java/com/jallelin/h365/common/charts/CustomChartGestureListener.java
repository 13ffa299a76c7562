/*
 * Implements every OnChartGestureListener callback as an empty method, so attaching it makes the
 * chart ignore gestures. Subclasses can override just the callbacks they need. The constructor is
 * package-private, so instances can only be created within this charts package.
 */
package com.jallelin.h365.common.charts;

import android.view.MotionEvent;

import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

public class CustomChartGestureListener implements OnChartGestureListener {

    CustomChartGestureListener() {};

    public void onChartGestureStart(MotionEvent event, ChartTouchListener.ChartGesture lastPerformedGesture) {}

    public void onChartGestureEnd(MotionEvent event, ChartTouchListener.ChartGesture lastPerformedGesture) {}

    public void onChartLongPressed(MotionEvent event) {}

    public void onChartDoubleTapped(MotionEvent event) {}

    public void onChartSingleTapped(MotionEvent event) {}

    public void onChartFling(MotionEvent firstEvent, MotionEvent secondEvent, float velocityX, float velocityY) {}

    public void onChartScale(MotionEvent event, float scaleX, float scaleY) {}

    public void onChartTranslate(MotionEvent event, float dX, float dY) {}
}
