/*
 * Turns an x-axis value into a two-line date label by using the value as an index into the date
 * list, with the pattern chosen by filter type. The newline in each pattern is what
 * CustomXAxisRenderer splits on.
 */
package com.jallelin.h365.common.charts;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomXAxisValueFormatter extends ValueFormatter {

    ChartFilterType mChartFilterType;
    List<Date> mXValues;

    CustomXAxisValueFormatter(List xValues, ChartFilterType chartFilterType) {
        super();
        this.mXValues = xValues;
        this.mChartFilterType = chartFilterType;
    }

    @Override
    public String getFormattedValue(float value) {
        // The value is truncated to an index, so 2.7 with three dates shows date 2, and an index
        // past the end gives an empty label.
        int xIndex = (int)value;

        // to check if value passed is out of bounds of array
        if(xIndex >= this.mXValues.size()) return "";

        Date dateToDisplay = this.mXValues.get(xIndex);
        SimpleDateFormat dateFormat = new SimpleDateFormat(this.getPattern(), Locale.ENGLISH);
        return dateFormat.format(dateToDisplay);
    }

    /**
     * The quoted '\n' puts a literal newline into the output; for example, DAY formats a Monday
     * the 5th as "5\nMon".
     */
    private String getPattern() {
        switch(this.mChartFilterType) {
            case WEEK:
                return "d'\n'MMM";
            case MONTH:
                return "MMM'\n'yyyy";
            default:
                return "d'\n'E";
        }
    }
}
