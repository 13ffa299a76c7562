/*
 * X-axis renderer that supports multi-line labels: it splits each formatted label on newlines and
 * draws the pieces stacked downward.
 */
package com.jallelin.h365.common.charts;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CustomXAxisRenderer extends XAxisRenderer {

    CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, xAxis, trans);
    }

    @Override
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y,
                             MPPointF anchor, float angleDegrees) {
        String[] lines = formattedLabel.split("\\n");

        for (int i = 0; i < lines.length; i++) {
            // Each line moves down by the label text size plus 8 pixels. With 30 px text, the
            // second line sits 38 px below the first.
            float verticalOffset = (i * mAxisLabelPaint.getTextSize()) + (i * 8);
            Utils.drawXAxisValue(c, lines[i], x, y + verticalOffset, mAxisLabelPaint, anchor, angleDegrees);
        }
    }
}
