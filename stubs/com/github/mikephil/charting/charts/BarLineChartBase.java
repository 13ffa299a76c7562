// Stand-in for MPAndroidChart (renderer; served only from JitPack).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A chart with an x axis and a left and a right y axis. It shows the x range from the lowest
 * visible x over the visible range (the axis range, or the set visible maximum), draws the data
 * through its renderer, the y axes' limit lines and labels, the x axis through its renderer, and
 * handles touches through a ChartTouchListener.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet>> extends View {
    protected T mData;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected DataRenderer mRenderer;
    protected XAxis mXAxis;
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected XAxisRenderer mXAxisRenderer;
    protected Highlight[] mIndicesToHighlight;
    private Description mDescription;
    private Legend mLegend;
    private ChartTouchListener mChartTouchListener;
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private Paint mPaint;
    private int mMaxVisibleCount = 100;
    private float mVisibleXRangeMaximum = 0f;
    private float mVisibleXRangeMinimum = 0f;
    private float mLowX = -Float.MAX_VALUE;
    private boolean mScaleEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mDrawBorders = false;
    private float mBorderWidth;
    private int mBorderColor = Color.BLACK;
    private float mExtraBottomOffset = 0f;

    public BarLineChartBase(Context context) {
        super(context);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** Creates the parts; a subclass adds its renderer after super.init(). */
    protected void init() {
        Utils.init(getContext());
        mAnimator = new ChartAnimator();
        mViewPortHandler = new ViewPortHandler();
        mXAxis = new XAxis();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
        mDescription = new Description();
        mLegend = new Legend();
        mChartTouchListener = new ChartTouchListener(this);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderWidth = Utils.convertDpToPixel(1f);
        setWillNotDraw(false);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    public void notifyDataSetChanged() {
        if (mData == null) {
            return;
        }
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        // Both y axes are fitted to the y range of all data sets together, unlike MPAndroidChart,
        // which fits each axis only to the sets that depend on it.
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
        invalidate();
    }

    public DataRenderer getRenderer() {
        return mRenderer;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setXAxisRenderer(XAxisRenderer xAxisRenderer) {
        mXAxisRenderer = xAxisRenderer;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    public int getMaxVisibleCount() {
        return mMaxVisibleCount;
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
    }

    public void setVisibleXRangeMinimum(float minXRange) {
        mVisibleXRangeMinimum = minXRange;
    }

    /** Pinch zoom is not handled by this stand-in; the flag is kept. */
    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    /** In dp. */
    public void setBorderWidth(float width) {
        mBorderWidth = Utils.convertDpToPixel(width);
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    /** In dp. */
    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = Utils.convertDpToPixel(offset);
    }

    public float getXChartMax() {
        return mXAxis.mAxisMaximum;
    }

    private float visibleXRange() {
        float range = mXAxis.mAxisRange;
        if (mVisibleXRangeMaximum > 0f && range > mVisibleXRangeMaximum) {
            range = mVisibleXRangeMaximum;
        }
        return Math.max(range, Math.min(mVisibleXRangeMinimum, mXAxis.mAxisRange));
    }

    public float getLowestVisibleX() {
        mLowX = Math.max(mXAxis.mAxisMinimum, Math.min(mLowX, mXAxis.mAxisMaximum - visibleXRange()));
        return mLowX;
    }

    public float getHighestVisibleX() {
        return Math.min(mXAxis.mAxisMaximum, getLowestVisibleX() + visibleXRange());
    }

    /** Shows the visible range centred on xValue (kept within the axis). */
    public void centerViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        // yValue and axis are ignored and only x moves, unlike MPAndroidChart, which also centres
        // the view on yValue along the given axis.
        mLowX = xValue - visibleXRange() / 2f;
        invalidate();
    }

    /** Scrolls by a drag of dX pixels. */
    public void translateX(float dX) {
        mLowX = getLowestVisibleX() - dX / mViewPortHandler.getContentRect().width() * visibleXRange();
        invalidate();
    }

    /** The entry nearest in x to the touch point among the data sets that allow highlighting, or null. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) {
            return null;
        }
        float[] pts = {x, y};
        // Touch pixels are always turned into values through the left axis's transformer, whatever
        // axis a set depends on, and only the x distance is compared below, unlike MPAndroidChart,
        // whose highlighter uses each set's own axis and weighs the distance in y as well.
        mLeftAxisTransformer.pixelsToValue(pts);
        Highlight closest = null;
        float distance = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSets().size(); i++) {
            IDataSet set = mData.getDataSets().get(i);
            if (!set.isHighlightEnabled()) {
                continue;
            }
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (Math.abs(e.getX() - pts[0]) < distance) {
                    distance = Math.abs(e.getX() - pts[0]);
                    closest = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        return closest;
    }

    /** Selects the highlight's entry (null clears) and, if asked, tells the selection listener. */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = null;
        if (high == null) {
            mIndicesToHighlight = null;
        } else {
            e = mData.getEntryForHighlight(high);
            mIndicesToHighlight = e == null ? null : new Highlight[]{high};
        }
        if (callListener && mSelectionListener != null) {
            if (mIndicesToHighlight == null || mIndicesToHighlight.length == 0) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(e, high);
            }
        }
        invalidate();
    }

    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mViewPortHandler.setChartDimens(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) {
            return false;
        }
        prepare();
        return mChartTouchListener.onTouch(this, event);
    }

    /** The content rectangle (room for the axes' labels, at least 15dp a side) and the transformers. */
    private void prepare() {
        float min = Utils.convertDpToPixel(15f);
        float left = mAxisLeft.isEnabled() ? yAxisWidth(mAxisLeft) : 0f;
        float right = mAxisRight.isEnabled() ? yAxisWidth(mAxisRight) : 0f;
        float top = 0f;
        float bottom = mExtraBottomOffset;
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            applyTextStyle(mXAxis.getTypeface(), mXAxis.getTextSize(), mXAxis.getTextColor());
            float labelHeight = Utils.calcTextHeight(mPaint, "Q") + mXAxis.getYOffset();
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += labelHeight;
            } else {
                top += labelHeight;
            }
        }
        mViewPortHandler.restrainViewPort(Math.max(min, left), Math.max(min, top), Math.max(min, right), Math.max(min, bottom));
        float low = getLowestVisibleX();
        mLeftAxisTransformer.prepareMatrixValuePx(low, visibleXRange(), mAxisLeft.mAxisRange, mAxisLeft.mAxisMinimum);
        mRightAxisTransformer.prepareMatrixValuePx(low, visibleXRange(), mAxisRight.mAxisRange, mAxisRight.mAxisMinimum);
    }

    private float yAxisWidth(YAxis axis) {
        applyTextStyle(axis.getTypeface(), axis.getTextSize(), axis.getTextColor());
        float width = 0f;
        for (float value : axis.computeEntries(axis.mAxisMinimum, axis.mAxisMaximum)) {
            width = Math.max(width, Utils.calcTextWidth(mPaint, axis.getValueFormatter().getAxisLabel(value, axis)));
        }
        return width + axis.getXOffset() * 2f;
    }

    private void applyTextStyle(android.graphics.Typeface typeface, float size, int color) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setPathEffect(null);
        mPaint.setTypeface(typeface);
        mPaint.setTextSize(size);
        mPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            applyTextStyle(null, Utils.convertDpToPixel(12f), Color.rgb(247, 189, 51));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        prepare();
        RectF content = mViewPortHandler.getContentRect();
        mXAxisRenderer.computeAxis(getLowestVisibleX(), getHighestVisibleX());
        mXAxisRenderer.renderAxisLine(canvas);
        mXAxisRenderer.renderGridLines(canvas);
        int save = canvas.save();
        canvas.clipRect(content);
        mRenderer.drawData(canvas);
        if (mIndicesToHighlight != null && mIndicesToHighlight.length > 0) {
            mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
        }
        canvas.restoreToCount(save);
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (axis.isEnabled()) {
                renderLimitLines(canvas, axis);
            }
        }
        mRenderer.drawValues(canvas);
        mXAxisRenderer.renderAxisLabels(canvas);
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (axis.isEnabled()) {
                renderYAxis(canvas, axis);
            }
        }
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mBorderWidth);
            mPaint.setColor(mBorderColor);
            canvas.drawRect(content, mPaint);
        }
        if (mDescription.isEnabled() && mDescription.getText() != null && !mDescription.getText().isEmpty()) {
            applyTextStyle(mDescription.getTypeface(), mDescription.getTextSize(), mDescription.getTextColor());
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - mViewPortHandler.offsetRight() - mDescription.getXOffset(),
                    getHeight() - mViewPortHandler.offsetBottom() - mDescription.getYOffset(), mPaint);
        }
    }

    /** Each limit line across the content, its label beside it at the set corner. */
    private void renderLimitLines(Canvas canvas, YAxis axis) {
        RectF content = mViewPortHandler.getContentRect();
        for (LimitLine l : axis.getLimitLines()) {
            if (!l.isEnabled()) {
                continue;
            }
            float[] pts = {0f, l.getLimit()};
            getTransformer(axis.getAxisDependency()).pointValuesToPixel(pts);
            mPaint.setStyle(Paint.Style.STROKE);
            // A dashed limit line is drawn solid here, since the path effect is cleared, unlike
            // MPAndroidChart, which applies the line's dash effect.
            mPaint.setPathEffect(null);
            mPaint.setColor(l.getLineColor());
            mPaint.setStrokeWidth(l.getLineWidth());
            canvas.drawLine(content.left, pts[1], content.right, pts[1], mPaint);
            String label = l.getLabel();
            if (label == null || label.isEmpty()) {
                continue;
            }
            applyTextStyle(l.getTypeface(), l.getTextSize(), l.getTextColor());
            float labelHeight = Utils.calcTextHeight(mPaint, label);
            float xOffset = Utils.convertDpToPixel(4f) + l.getXOffset();
            float yOffset = l.getLineWidth() + labelHeight + l.getYOffset();
            boolean right = l.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                    || l.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
            boolean above = l.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                    || l.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP;
            mPaint.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(label, right ? content.right - xOffset : content.left + xOffset,
                    above ? pts[1] - yOffset + labelHeight : pts[1] + yOffset, mPaint);
        }
    }

    /** The axis's labels (through its value formatter) beside the content, and its grid lines. */
    private void renderYAxis(Canvas canvas, YAxis axis) {
        RectF content = mViewPortHandler.getContentRect();
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        for (float value : axis.computeEntries(axis.mAxisMinimum, axis.mAxisMaximum)) {
            float[] pts = {0f, value};
            getTransformer(axis.getAxisDependency()).pointValuesToPixel(pts);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(axis.getGridColor());
                mPaint.setStrokeWidth(axis.getGridLineWidth());
                mPaint.setPathEffect(axis.getGridDashPathEffect());
                canvas.drawLine(content.left, pts[1], content.right, pts[1], mPaint);
            }
            // Labels are drawn for each enabled y axis without checking the axis's draw-labels
            // flag, which MPAndroidChart honours.
            applyTextStyle(axis.getTypeface(), axis.getTextSize(), axis.getTextColor());
            mPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(axis.getValueFormatter().getAxisLabel(value, axis),
                    left ? content.left - axis.getXOffset() : content.right + axis.getXOffset(),
                    pts[1] + Utils.calcTextHeight(mPaint, "A") / 2f, mPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setPathEffect(null);
            // The axis line takes the grid colour and the paint's current stroke width, unlike
            // MPAndroidChart, which uses the axis line's own colour and width.
            mPaint.setColor(axis.getGridColor());
            float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, mPaint);
        }
    }
}
