/*
 * Renders a scrolling MPAndroidChart bar chart with a date-range title above it and an average row
 * below it. setData turns raw lists into a BarChartModel and sets up the data set, axes, limit
 * lines and gesture listener. It then scrolls to the last bar and fills the average and the title
 * for the window that ends there. After each drag the gesture listener recomputes both from the
 * highest visible x. updateAverageLine and setLabels use the same window: visibleXRangeMaximum
 * bars ending at x2. numberFormat is shared by the bar labels and the average text, and a tapped
 * non-zero bar is reported through listener.
 */
package com.jallelin.h365.common.charts;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.StackedValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.dradano.R;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds three children in a fixed order, added only by the constructor: the title at index 0, the
 * chart at 1 and the average row at 2. onLayout reaches them by index.
 */
public class H365BarChartView extends ViewGroup {

    /**
     * The default pattern shows grouped whole numbers. setData replaces it only when given a
     * positive decimal count, so a later call with 0 keeps any decimal pattern set earlier.
     */
    private DecimalFormat numberFormat = new DecimalFormat("###,###,###,##0");

    BarChart mBarChart;
    TextView mTitleStartDate;
    TextView mTitleEndDate;
    TextView mTitleDivider;
    TextView mAverageLineText;
    View mAverageLineView;

    Typeface mFont;
    Handler mHandler;
    /**
     * Receives the x of a tapped bar. It must be set before the user can select a bar, because
     * onValueSelected calls it without a null check.
     */
    ChartValueSelectedListener listener;

    public H365BarChartView(Context context) {
        super(context);
        mFont = getDefaultFont(context);
        mHandler = new Handler();
        mBarChart = new BarChart(context);
        mBarChart.setOnChartValueSelectedListener(onChartValueSelected());
        View title = getChartTitle(context);
        mAverageLineView = getChartAverageLabel(context);

        // The title must be index 0 because onLayout positions children by index; the chart and
        // average row follow it.
        addView(title, 0);
        addView(mBarChart, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mAverageLineView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // These sizes are in dp and are converted below. At density 2 the title band is 42px, the
        // padding 20px and the margin 30px.
        int titleTextSize = 21;
        int titlePadding = 10;
        int margin = 15;
        titleTextSize = dpToPixel(titleTextSize);
        titlePadding = dpToPixel(titlePadding);
        margin = dpToPixel(margin);
        int defaultWidthSpec = View.MeasureSpec.makeMeasureSpec(right, View.MeasureSpec.AT_MOST);
        int titleHeightSpec = View.MeasureSpec.makeMeasureSpec(titleTextSize, View.MeasureSpec.AT_MOST);
        int containerHeight = bottom - top;
        int titleTop = margin;
        int titleBottom = titleTextSize + titleTop;
        // The chart stops one margin plus the padding above the container bottom, which leaves
        // room for the average row.
        int chartBottom = containerHeight - margin - titlePadding;
        getChildAt(0).measure(defaultWidthSpec, titleHeightSpec);
        // The title fills the top titleTextSize pixels. The chart starts one margin
        // below the title's bottom.
        getChildAt(0).layout(0, 0, right - left,  titleTextSize);
        getChildAt(1).layout(0, titleTop + titleTextSize, right - left, chartBottom);
        // Zero specs are UNSPECIFIED, so the average row measures to its own wanted size before it
        // is laid out.
        getChildAt(2).measure(0, 0);
        // This works out to chartBottom + margin. With a 400px container at density 2,
        // chartBottom is 400 - 30 - 20 = 350 and the average row starts at 380.
        int averageLineTop = titleTop + titleTextSize + (chartBottom - titleBottom) + margin;
        getChildAt(2).layout(0, averageLineTop, right - left, containerHeight);
    }

    /**
     * The result is truncated toward zero: 15dp at density 2.625 gives 39.375, returned as 39.
     */
    public int dpToPixel(int dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }

    public OnChartValueSelectedListener onChartValueSelected(){
        return new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The y value is cut to an int, so a bar below 1, such as 0.6, counts as empty and
                // is not reported, the same as a zero bar.
                int value = (int) e.getY();
                if (value == 0) {
                    return;
                }
                int x = (int) e.getX();
                // Forwards the bar's x position, cut to an int, to the listener.
                listener.onChartValueSelected(x);
                //Setting highlightValue to [] to remove default highlight behaviour
                mBarChart.highlightValues(new Highlight[0]);
            }

            @Override
            public void onNothingSelected() {

            }
        };
    }

    /**
     * Inflates the title row without attaching it, since the constructor adds it. Keeps its three
     * text views for later text and color updates.
     */
    private View getChartTitle(Context context) {
        View titleContainer = LayoutInflater.from(context).inflate(R.layout.chart_title, this, false);
        mTitleStartDate = titleContainer.findViewById(R.id.chart_title_start);
        mTitleStartDate.setTypeface(mFont);
        mTitleStartDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        mTitleDivider = titleContainer.findViewById(R.id.chart_title_divider);
        mTitleDivider.setTypeface(mFont);
        mTitleDivider.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        mTitleEndDate = titleContainer.findViewById(R.id.chart_title_end);
        mTitleEndDate.setTypeface(mFont);
        mTitleEndDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        return titleContainer;
    }

    /**
     * Inflates the average row with the semi-bold face at 10dp. Only mAverageLineText is kept,
     * because updateAverageLine rewrites just that text.
     */
    private View getChartAverageLabel(Context context) {
        Typeface secondaryFont = getSecondaryFont(context);
        View averageContainer = LayoutInflater.from(context).inflate(R.layout.chart_average, this, false);
        mAverageLineText = averageContainer.findViewById(R.id.chart_average);
        mAverageLineText.setTypeface(secondaryFont);
        mAverageLineText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        TextView title = averageContainer.findViewById(R.id.chart_average_label);
        title.setTypeface(secondaryFont);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        return averageContainer;
    }

    private void updateTitleLabels(int color) {
        mTitleStartDate.setTextColor(color);
        mTitleEndDate.setTextColor(color);
        mTitleDivider.setTextColor(color);
    }

    public void setData(List labels,
                        List barEntries,
                        String xLabelColor,
                        List labelTextColors,
                        List barColors,
                        int visibleXRangeMaximum,
                        List limitLines,
                        String labelColor,
                        String chartFilterType,
                        String chartType,
                        boolean enableHighlight,
                        int decimalPoint)
    {
        final BarChartModel barChartModel = new BarChartModel(labels, barEntries, barColors, limitLines, xLabelColor, labelColor, visibleXRangeMaximum, chartFilterType, chartType, enableHighlight);

        // Builds a pattern with that many fixed decimals. For decimalPoint 2 the two NUL chars
        // become "00", giving "###,###,###,##0.00", so 1234.5 prints as "1,234.50".
        if (decimalPoint > 0) {
            char[] decimalArray = new char[decimalPoint];
            String decimalFill = new String(decimalArray).replace("\0", "0");
            String[] formatList = { "###,###,###,##0", decimalFill };
            numberFormat = new DecimalFormat(TextUtils.join(".", formatList));
        }
        // round half up
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        final ChartFilterType filterType = barChartModel.mChartFilterType;
        updateTitleLabels(barChartModel.mLabelTextColor);
        BarDataSet barDataSet = new BarDataSet(barChartModel.mBarEntries, "");
        barDataSet.setColors(barChartModel.mBarColors);
        barDataSet.setBarBorderWidth(0);
        BarData data = new BarData(barDataSet);
        data.setBarWidth(barChartModel.mBarWidth);
        data.setDrawValues(true);
        // Plain values and stacked segments are formatted separately below, and both hide totals
        // whose integer part is 0.
        barDataSet.setValueFormatter(new StackedValueFormatter(false, "", 0) {
            int stackCount = 0;

            @Override
            public String getFormattedValue(float value) {
                // Only the integer part decides whether the label is blank. So 0.4 shows nothing,
                // while 1.4 shows "1", or "1.40" with two decimals.
                int intValue = (int) value;
                if (intValue == 0) {
                    return "";
                } else {
                    return numberFormat.format(value);
                }
            }

            @Override
            public String getBarStackedLabel(float value, BarEntry entry) {
                // stackCount counts how many segments of the current entry have been labelled. It
                // relies on one entry's segments being asked for one after another, and it resets
                // after the last one.
                stackCount++;

                boolean isLast = entry.getYVals().length == stackCount;

                // Only the last segment gets text, and that text is the entry's total. Segments
                // 300, 200 and 500 label the top one "1,000" and leave the others blank; a total
                // under 1 stays blank.
                if (isLast) {
                    stackCount = 0;

                    float sum = 0;
                    for (float curValue : entry.getYVals()) {
                        sum += curValue;
                    }

                    int intSum = (int) sum;

                    if (intSum != 0) {
                        return numberFormat.format(sum);
                    }
                }

                return "";
            }
        });

        barDataSet.setValueTypeface(mFont);
        barDataSet.setValueTextSize(10);
        barDataSet.setValueTextColor(barChartModel.mLabelTextColor);
        barDataSet.setHighlightEnabled(barChartModel.mEnableBarHighlight);

        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(barChartModel.mGranularity);
        // Pads the axis past the last bar's x by the model's extra right space.
        xAxis.setAxisMaximum(data.getXMax() + barChartModel.mXAxisExtraSpaceRight);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(barChartModel.mXAxisTextColor);
        xAxis.setTypeface(mFont);
        xAxis.setDrawAxisLine(false);
        xAxis.setValueFormatter(new CustomXAxisValueFormatter(barChartModel.mXValues, filterType));

        YAxis yLeftAxis = mBarChart.getAxisLeft();
        yLeftAxis.setDrawGridLines(false);
        yLeftAxis.setDrawAxisLine(false);
        // The left axis is hidden, but it gets the same minimum and maximum as the right one, so
        // both axes span the same y range.
        yLeftAxis.setAxisMinimum(0f);
        yLeftAxis.setEnabled(false);

        YAxis yAxis = mBarChart.getAxisRight();
        yAxis.setDrawGridLines(false);
        yAxis.setDrawAxisLine(false);
        yAxis.setAxisMinimum(0f);
        yAxis.setTypeface(mFont);
        yAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return "";
            }
        });

        // Starts from the tallest bar and raises the maximum for any higher limit line. For
        // example, a tallest bar of 8,000 and a line at 10,000 give 10,000 times the extra space
        // ratio.
        float maxYAxis = data.getYMax();
        // Clearing first stops repeated setData calls from stacking up old limit lines.
        yAxis.removeAllLimitLines();
        for (LimitLineObject curObject : barChartModel.mLimitLines) {
            LimitLine limitLine = createLimitLine(curObject);
            maxYAxis = Math.max(maxYAxis, limitLine.getLimit());
            yAxis.addLimitLine(limitLine);
        }

        yAxis.setAxisMaximum(maxYAxis * barChartModel.mYAxisExtraSpaceRatio);
        yLeftAxis.setAxisMaximum(maxYAxis * barChartModel.mYAxisExtraSpaceRatio);

        CustomXAxisRenderer xAxisRenderer = new CustomXAxisRenderer(mBarChart.getViewPortHandler(),
                mBarChart.getXAxis(),
                mBarChart.getTransformer(YAxis.AxisDependency.LEFT));
        mBarChart.setXAxisRenderer(xAxisRenderer);

        mBarChart.setOnChartGestureListener(new CustomChartGestureListener() {
            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // On release, recomputes the average and title from the highest visible x. It then
                // schedules the same work again a second later, from whatever position the chart
                // reports at that time.
                updateAverageLine(barChartModel, yAxis, null);
                setLabels(filterType, barChartModel.mVisibleXRangeMaximum, barChartModel.mXValues, null);
                mHandler.postDelayed(runnable, 1000);
            }

            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // While a gesture runs, the average line is removed and any pending refresh is
                // cancelled, so an earlier refresh cannot fire mid-gesture.
                removeLimitLine(yAxis, barChartModel.mAverageLimitLine);
                mHandler.removeCallbacks(runnable);
            }

            // Kept as a field of the anonymous listener, so start and end refer to the same
            // Runnable and removeCallbacks can cancel it.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    updateAverageLine(barChartModel, yAxis, null);
                    setLabels(filterType, barChartModel.mVisibleXRangeMaximum, barChartModel.mXValues, null);
                }
            };
        });

        mBarChart.setData(data);
        // Setting the minimum and maximum to the same count fixes the window at exactly that many
        // bars. With scaling off below, the user can only scroll.
        mBarChart.setVisibleXRangeMaximum(barChartModel.mVisibleXRangeMaximum);
        mBarChart.setVisibleXRangeMinimum(barChartModel.mVisibleXRangeMaximum);
        mBarChart.setMaxVisibleValueCount(barChartModel.mVisibleXRangeMaximum);
        // Scrolls so the last bar is in view at first display.
        mBarChart.centerViewTo(data.getXMax(), mBarChart.getBarData().getYMax(), YAxis.AxisDependency.RIGHT);
        mBarChart.setHighlightFullBarEnabled(true);
        mBarChart.setScaleEnabled(false);
        mBarChart.setDrawBorders(false);
        mBarChart.getDescription().setText("");
        mBarChart.getLegend().setEnabled(false);
        mBarChart.setExtraBottomOffset(25f);
        mBarChart.invalidate();

        // The first window is taken as ending at the chart's max x, cut to an int, instead of at
        // the highest visible x.
        updateAverageLine(barChartModel, yAxis, (int)mBarChart.getXChartMax());
        setLabels(filterType, barChartModel.mVisibleXRangeMaximum, barChartModel.mXValues, (int)mBarChart.getXChartMax());
    }

    /**
     * Averages the mVisibleXRangeMaximum entries that end at x2, redraws the average limit line
     * and label, and then lays the view out again. It does nothing when the window would start
     * before index 0 or end past the chart's max x. For example, a range of 7 with x2 at 4 gives
     * x1 -2 and keeps the old line and label.
     */
    private void updateAverageLine(BarChartModel chartModel, YAxis yAxis, Integer maxXValue) {
        int xRange = chartModel.mVisibleXRangeMaximum;
        int x2 = maxXValue != null ? maxXValue : (int) mBarChart.getHighestVisibleX();
        // NOTE: +1 since indexing starts at 0
        int x1 = x2 - xRange + 1;
        boolean visible = x1 >= 0;
        if (visible && x2 <= mBarChart.getXChartMax()) {
            // This must run before setValue below, because removal matches on the value the line
            // was last drawn with, together with its color.
            removeLimitLine(yAxis, chartModel.mAverageLimitLine);

            float total = 0f;
            for (int i = x1; i <= x2; i++) {
                total += chartModel.mBarEntries.get(i).getY();
            }

            // Divides by the range, not by the number of non-zero bars, so empty days pull the
            // average down. For example, 7000, 0 and 7000 over a range of 3 give 4666.67, floored
            // to 4666.
            float average = total / xRange;
            int averageInt = (int) Math.floor(average);
            // The row is hidden whenever the floored average is 0, including a SLEEP average such
            // as 0.8.
            if (averageInt == 0) {
                mAverageLineView.setVisibility(View.INVISIBLE);

            } else {
                StringBuilder averageLabelText = new StringBuilder();
                switch (chartModel.mChartType) {
                    case STEPS:
                        chartModel.mAverageLimitLine.setValue(averageInt);
                        addLimitLine(yAxis, chartModel.mAverageLimitLine);
                        averageLabelText.append(numberFormat.format(averageInt));
                        break;

                    case MVPA:
                        chartModel.mAverageLimitLine.setValue(averageInt);
                        addLimitLine(yAxis, chartModel.mAverageLimitLine);
                        averageLabelText.append(numberFormat.format(averageInt));
                        if (averageInt == 1) {
                            averageLabelText.append("MIN");
                        } else {
                            averageLabelText.append("MINS");
                        }
                        break;

                    case SLEEP:
                        // SLEEP keeps the fractional average for both the line and the text, so
                        // with two decimals 7.456 shows as "7.46HR".
                        chartModel.mAverageLimitLine.setValue(average);
                        addLimitLine(yAxis, chartModel.mAverageLimitLine);
                        averageLabelText.append(numberFormat.format(average));
                        averageLabelText.append("HR");
                        break;
                }

                mAverageLineText.setText(averageLabelText.toString());
                mAverageLineView.setVisibility(View.VISIBLE);
            }
            // Re-measures and lays out again so the average row picks up its new text and
            // visibility.
            measure(0,0);
            layout(getLeft(),getTop(), getRight(), getBottom());
        }
    }

    /**
     * Deletes each axis limit line whose limit and line color both equal the object's value and
     * color. Any other line stays unless it matches on both.
     */
    private void removeLimitLine(YAxis yAxis, LimitLineObject limitLine) {
        // iterate over a copy since matching lines are removed from the axis list
        for (LimitLine curLimitLine : new ArrayList<>(yAxis.getLimitLines())) {
            boolean sameValue = curLimitLine.getLimit() == limitLine.mValue;
            boolean sameColor = curLimitLine.getLineColor() == limitLine.mColor;
            if (sameValue && sameColor) {
                yAxis.removeLimitLine(curLimitLine);
            }
        }
    }

    /**
     * Builds a new LimitLine from the object's current value, so the average line is recreated
     * every time it moves.
     */
    private void addLimitLine(YAxis yAxis, LimitLineObject limitLine) {
        LimitLine curLimitLine = createLimitLine(limitLine);
        yAxis.addLimitLine(curLimitLine);
    }

    /**
     * Shows the dates of the first and last bars in the same window that updateAverageLine uses.
     * days must hold a Date at every bar index.
     */
    private void setLabels(ChartFilterType filterType, int xRange, List<Date> days, Integer maxXValue) {
        int x2 = maxXValue != null ? maxXValue : (int) mBarChart.getHighestVisibleX();
        int x1 = x2 - xRange + 1; // NOTE: Needed to +1 because indexing starts at 0
        boolean visible = x1 >= 0;
        if (visible && x2 <= mBarChart.getXChartMax()) {
            String pattern = getPattern(filterType);
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
            Date startDate = days.get(x1);
            Date endDate = days.get(x2);
            mTitleStartDate.setText(dateFormat.format(startDate));
            mTitleEndDate.setText(dateFormat.format(endDate));
        }
    }

    /**
     * WEEK shows day and short month, MONTH shows month and year, and any other filter shows day
     * number and short weekday name.
     */
    private String getPattern(ChartFilterType filterType) {
        switch (filterType) {
            case WEEK:
                return "d MMM";

            case MONTH:
                return "MMM yyyy";

            default:
                return "d E";
        }
    }

    /**
     * Takes the line width from the object itself, unlike the line chart, which fixes it at 1.
     */
    private LimitLine createLimitLine(LimitLineObject limitLine) {
        LimitLine line = new LimitLine(limitLine.mValue, limitLine.mLabel);
        line.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        line.setTextColor(limitLine.mColor);
        line.setLineColor(limitLine.mColor);
        line.setLineWidth(limitLine.mWidth);
        line.setTypeface(mFont);
        return line;
    }

    /**
     * Opening and closing the asset first makes a missing font file throw IOException, and the
     * method then returns null instead of a face.
     */
    private Typeface getDefaultFont(Context context) {
        try {
            AssetManager am = context.getAssets();
            String filePath = "fonts/ZonaPro-ExtraBold.ttf";
            am.open(filePath).close();
            return Typeface.createFromAsset(am, filePath);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Uses the same probe as getDefaultFont to load the semi-bold face used by the average row.
     */
    private Typeface getSecondaryFont(Context context) {
        try {
            AssetManager am = context.getAssets();
            String filePath = "fonts/ZonaPro-SemiBold.ttf";
            am.open(filePath).close();
            return Typeface.createFromAsset(am, filePath);
        } catch (IOException e) {
            return null;
        }
    }
}
