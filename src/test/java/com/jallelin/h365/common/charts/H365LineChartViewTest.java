/*
 * Robolectric tests of the line chart view, built by line() as four points placed at minutes of a
 * day, with each test supplying its own y values and colour bands. They check the peak limit line
 * and the y-axis maximum, the hour labels of the x axis, the gradient stops that
 * CustomLineChartRenderer derives from the colour bands, and whether per-entry colours reach the
 * drawn bitmap. Reading the renderer's pos and colors arrays, and the view's mLineChart, lets the
 * tests inspect state directly instead of going through pixels, except in the last test.
 */
package com.jallelin.h365.common.charts;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dradano.start.ChartSteps;
import com.dradano.start.Js;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H365LineChartViewTest {
    private final Js js = new Js();

    private H365LineChartView line(String y, String colors) {
        // x values are minutes since midnight, and the visible range 0 to 1439 covers a whole day.
        String data = "{\"x\": [0, 60, 780, 1380], \"y\": " + y + ", \"colors\": " + colors + ", \"limits\": [],"
                + " \"xLabelColor\": \"#666666\", \"visibleXRangeMinimum\": 0, \"visibleXRangeMaximum\": 1439}";
        // Unlike the bar test, the parsed JSON is passed as-is, without a map of defaults.
        return (H365LineChartView) ChartSteps.create(js, "H365LineChartView", Map.of("data", Js.parse(data)), 400, 260);
    }

    @Test
    public void heartRateDay_peakLineAndHourLabels() {
        H365LineChartView view = line("[60, 142.6, 90, 70]", "[]");
        // The chart is drawn once before its limit lines and axis are read.
        ChartSteps.draw(view);

        List<LimitLine> lines = view.mLineChart.getAxisRight().getLimitLines();
        // A peak of 142.6 is cut down to 142 rather than rounded to 143, for both the label and
        // the limit value.
        assertEquals("142bpm 142.0", lines.get(0).getLabel() + " " + lines.get(0).getLimit());
        // The axis maximum is 10% above the truncated peak: 142 × 1.1 = 156.2.
        assertEquals(142 * 1.1f, view.mLineChart.getAxisRight().getAxisMaximum(), 0.001f);
        String[] labels = new String[4];
        for (int i = 0; i < 4; i++) {
            // Minute 30 yields an empty label, while 90 (1:30) yields 1AM; 720 and 780 give 12PM
            // and 1PM.
            labels[i] = view.mLineChart.getXAxis().getValueFormatter().getFormattedValue(new float[]{30, 90, 720, 780}[i]);
        }
        // Arrays.toString shows the empty first label as nothing before the first comma.
        assertEquals("[, 1AM, 12PM, 1PM]", Arrays.toString(labels));
    }

    @Test
    public void colourBands() {
        // The bands are listed out of order (140 before 100), yet the expected stops run from the
        // highest threshold down.
        String colors = "[{\"value\": 0, \"color\": \"#0000FF\"}, {\"value\": 140, \"color\": \"#FF0000\"}, {\"value\": 100, \"color\": \"#FFA500\"}]";
        // With a peak of 150 the axis runs to 150 × 1.1 = 165, which the stop positions are
        // measured against.
        CustomLineChartRenderer renderer = (CustomLineChartRenderer) line("[60, 150, 90, 70]", colors).mLineChart.getRenderer();

        // axis 0..165: red above 140, orange down to 100, blue below
        float top = 25f / 165f, middle = top + 40f / 165f;
        // Positions run from the top of the axis: top = (165 − 140) / 165 ≈ 0.152 and middle =
        // (165 − 100) / 165 ≈ 0.394. Each band gets two stops, so the colour changes sharply at
        // each threshold instead of blending.
        assertArrayEquals(new float[]{0f, top, top, middle, middle, 1f}, renderer.pos, 0.0001f);
        assertArrayEquals(new int[]{0xFFFF0000, 0xFFFF0000, 0xFFFFA500, 0xFFFFA500, 0xFF0000FF, 0xFF0000FF}, renderer.colors);
        // A single band yields no colour array at all.
        assertNull(((CustomLineChartRenderer) line("[60, 150, 90, 70]", "[{\"value\": 0, \"color\": \"#0000FF\"}]")
                .mLineChart.getRenderer()).colors);
    }

    @Test
    public void colourPerEntryDrawsEverySegment() {
        // Four entries make three segments, one for each colour set below; the last two y values
        // are equal, so the blue segment is flat.
        H365LineChartView view = line("[60, 150, 90, 90]", "[]");
        ((LineDataSet) view.mLineChart.getData().getDataSetByIndex(0)).setColors(Color.RED, Color.GREEN, Color.BLUE);
        Bitmap bitmap = ChartSteps.draw(view);
        // segment 2, from 780 to 1380 minutes, is blue
        int blue = 0;
        // Scans every pixel of the drawn bitmap.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts as blue only when its blue channel exceeds both red and green by
                // more than 100.
                blue += Color.blue(pixel) - Color.red(pixel) > 100 && Color.blue(pixel) - Color.green(pixel) > 100 ? 1 : 0;
            }
        }
        // More than 50 such pixels shows that the third segment was drawn in its own colour.
        assertTrue(blue > 50);
    }
}
