/*
 * Robolectric tests that build the bar chart view through ChartSteps.create from a JSON "data"
 * map, then check its title dates, average text, limit lines, x-axis labels and the topSelect
 * events sent when bars are tapped. The bar helper starts from a three-bar steps chart and lets
 * each test replace any top-level key. topSelects reads the messages recorded by the shared Js
 * instance. JUnit makes a fresh test object for each test method, so each test sees only the
 * messages of the views it built.
 */
package com.jallelin.h365.common.charts;

import android.graphics.Color;
import android.view.View;

import com.dradano.start.ChartSteps;
import com.dradano.start.Js;
import com.github.mikephil.charting.components.LimitLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H365BarChartViewTest {
    /**
     * Collects every message the views send toward JS; topSelects filters them afterwards.
     */
    private final Js js = new Js();

    /** A bar chart made by its view manager from the default props with the given ones over them. */
    private H365BarChartView bar(String props) {
        // Each y entry is a one-element list, one value per bar, matched by position to the x
        // dates.
        Map<String, Object> data = Js.map(Js.parse("{\"x\": [\"2026-12-15\", \"2026-12-16\", \"2026-12-17\"], \"y\": [[1], [1], [1]],"
                + " \"labels\": [], \"colors\": [\"#4A90E2\"], \"limits\": [], \"visibleXRangeMaximum\": 3, \"xLabelColor\": \"#666666\","
                + " \"labelColor\": \"#333333\", \"type\": \"days\", \"chartType\": \"steps\"}"));
        // putAll replaces whole top-level keys, so overriding "x" swaps the entire date list
        // instead of merging with the default one.
        data.putAll(Js.map(Js.parse(props)));
        // The view is created at 400 by 300 under the name "H365BarChartView", with the merged map
        // as its "data" prop.
        return (H365BarChartView) ChartSteps.create(js, "H365BarChartView", Map.of("data", data), 400, 300);
    }

    private List<String> topSelects() {
        List<String> events = new ArrayList<>();
        for (Js.Message message : js.messages) {
            // In a receiveEvent message, argument 1 is the event name, argument 0 the view id and
            // argument 2 the payload, so each entry reads as the id followed by the payload JSON.
            if (message.method.equals("receiveEvent") && "topSelect".equals(message.args.get(1))) {
                events.add(message.args.get(0) + " " + message.json(2));
            }
        }
        return events;
    }

    @Test
    public void stepsDays_titleAverageLimitLinesAndTopSelect() {
        // Four bars with three visible, so the first bar (3000) is scrolled out of view and drops
        // out of the title and the average.
        H365BarChartView view = bar("{\"x\": [\"2026-12-14\", \"2026-12-15\", \"2026-12-16\", \"2026-12-17\"],"
                + " \"y\": [[3000], [0], [5000], [4000]], \"enableBarHighlight\": true,"
                + " \"limits\": [{\"value\": 10000, \"label\": \"GOAL\", \"color\": \"#2ECC71\"}]}");

        // the last 3 of 4 bars are visible: (0 + 5000 + 4000) / 3
        assertEquals("15 Tue - 17 Thu", view.mTitleStartDate.getText() + " - " + view.mTitleEndDate.getText());
        // The average is shown as a whole number with a thousands separator.
        assertEquals("3,000", view.mAverageLineText.getText().toString());
        List<LimitLine> lines = view.mBarChart.getAxisRight().getLimitLines();
        // The limit from the props comes first; the view appends a second line for the average.
        assertEquals(2, lines.size());
        assertEquals("GOAL 10000.0", lines.get(0).getLabel() + " " + lines.get(0).getLimit());
        // The average line sits at 3000 with a colour whose alpha is 153 of 255.
        assertEquals(Color.argb(153, 255, 92, 0) + " 3000.0", lines.get(1).getLineColor() + " " + lines.get(1).getLimit());
        // Index 3 is the fourth x entry, drawn as day number over weekday on two lines.
        assertEquals("17\nThu", view.mBarChart.getXAxis().getValueFormatter().getFormattedValue(3));

        // Bar 2 holds 5000, so its tap produces the single event checked below.
        ChartSteps.tap(view, 2);
        ChartSteps.tap(view, 1); // an all-zero bar sends nothing
        // The index comes back as a number with a fractional part, 2.0.
        assertEquals(List.of(view.getId() + " {\"index\":2.0}"), topSelects());
    }

    private static String average(H365BarChartView view) {
        // Returns "hidden" when the average line is not visible, so a single assertion covers both
        // the text and the visibility.
        return view.mAverageLineView.getVisibility() == View.VISIBLE ? view.mAverageLineText.getText().toString() : "hidden";
    }

    @Test
    public void averageLabelFormats() {
        // mvpa uses MIN for an average of 1 and MINS for 2.
        assertEquals("1MIN", average(bar("{\"chartType\": \"mvpa\", \"y\": [[1], [1], [1]]}")));
        assertEquals("2MINS", average(bar("{\"chartType\": \"mvpa\", \"y\": [[2], [2], [2]]}")));
        // With fixed 1 the sleep average (7.5 + 7 + 8) / 3 = 7.5 keeps one decimal and is suffixed
        // HR.
        assertEquals("7.5HR", average(bar("{\"chartType\": \"sleep\", \"fixed\": 1, \"y\": [[7.5], [7], [8]]}")));
        // With two zero bars out of three, the average line is not shown.
        assertEquals("hidden", average(bar("{\"y\": [[0], [0], [2]]}")));
    }

    @Test
    public void dateTitlesAndLabels() {
        // Weeks titles show the first and last week's day and month, and labels put the day over
        // the month.
        H365BarChartView weeks = bar("{\"type\": \"weeks\", \"x\": [\"2026-11-30\", \"2026-12-07\", \"2026-12-14\"]}");
        assertEquals("30 Nov 14 Dec", weeks.mTitleStartDate.getText() + " " + weeks.mTitleEndDate.getText());
        assertEquals("14\nDec", weeks.mBarChart.getXAxis().getValueFormatter().getFormattedValue(2));
        // Months titles and labels show month and year instead of a day.
        H365BarChartView months = bar("{\"type\": \"months\", \"x\": [\"2026-10-01\", \"2026-11-01\", \"2026-12-01\"]}");
        assertEquals("Oct 2026 Dec 2026", months.mTitleStartDate.getText() + " " + months.mTitleEndDate.getText());
        assertEquals("Dec\n2026", months.mBarChart.getXAxis().getValueFormatter().getFormattedValue(2));
    }
}
