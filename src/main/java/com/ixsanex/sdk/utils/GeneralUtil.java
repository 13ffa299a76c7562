/*
 * Gathers static helpers that convert between date strings, Date values and epoch milliseconds,
 * plus a day counter, a network check, a range check and a BMI formula. Most helpers build a fresh
 * SimpleDateFormat for each call, while isWithinRange uses the three shared formatters. All of
 * them use the English locale and the device's default time zone. Only isNetworkAvailable and
 * isWithinRange are instance methods, reached through getInstance().
 */
package com.ixsanex.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GeneralUtil {

    private static GeneralUtil ourInstance = new GeneralUtil();
    private static Logger logger = Logger.getInstance();
    /**
     * Pattern for full timestamps with a numeric zone offset; convertDateFormatPhysicalHistory
     * writes the same pattern.
     */
    public static final SimpleDateFormat formatScale = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    /**
     * Day-only pattern with dashes; formatTrackerCurrent below is the same pattern with slashes.
     */
    public static final SimpleDateFormat formatTracker = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    public static final SimpleDateFormat formatTrackerCurrent = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);

    public static GeneralUtil getInstance() {
        return ourInstance;
    }

    private GeneralUtil() {
    }

    public static String getFormattedDateStringFromServer(String timeInMillis, String returnDateFormat) {
        Calendar calendar = Calendar.getInstance();
        // Throws NumberFormatException when the text is not a whole number of milliseconds. The
        // result is rendered in the default time zone.
        calendar.setTimeInMillis(Long.parseLong(timeInMillis));
        final SimpleDateFormat inputFormat = new SimpleDateFormat(returnDateFormat, Locale.ENGLISH);
        return inputFormat.format(calendar.getTime());
    }

    public static Date getParsedDate(String date, String format) {
        final SimpleDateFormat inputFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        // Stays null when parsing fails, so callers get null instead of an exception.
        Date myDate = null;

        try {
            myDate = inputFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return myDate;
    }

    /***
     * Get the value of the date parameter time after conversion
     */
    public static String convertDateFormat(String date, String inputDateFormat, String returnDateFormat) {
        final SimpleDateFormat inputFormat = new SimpleDateFormat(inputDateFormat, Locale.ENGLISH);
        final SimpleDateFormat outputFormat = new SimpleDateFormat(returnDateFormat, Locale.ENGLISH);
        Date myDate = null;

        // Returned unchanged when the input fails to parse or is null, so callers see an empty
        // string rather than an exception.
        String returnDate = "";


        try {
            myDate = inputFormat.parse(date);
            returnDate = outputFormat.format(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return returnDate;
    }

    /***
     * Convert data in the weight information for the format that the server calls
     *
     * @param date date data
     */
    public static String convertDateFormatPhysicalHistory(Date date) {

        final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

        return inputFormat.format(date);

    }

    public static long getDaysBetweenDate(Long timestampDiff) {
        // Counts whole days from the given timestamp up to today's local midnight, truncated
        // toward zero, then adds one and caps the result at 30. A timestamp 36 hours before
        // midnight gives 1.5 days, truncated to 1, so the result is 2. One 40 days back gives 41,
        // capped to 30. A time later today gives a negative fraction that truncates to 0, so the
        // result is 1.
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        Calendar dayToCompare = Calendar.getInstance();
        dayToCompare.setTimeInMillis(timestampDiff);

        Long daysDiff = today.getTimeInMillis() - dayToCompare.getTimeInMillis();
        long dayDiff = TimeUnit.MILLISECONDS.toDays(daysDiff) + 1;
        if (dayDiff > 30)
            dayDiff = 30;

        return dayDiff;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the first check covers
        // that before isConnected is called.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public static String getStringFitnessDate(int date) {
        // Pads single-digit values to two characters: 7 becomes "07" and 12 stays "12".
        return date < 10 ? "0" + date : "" + date;
    }

    /**
     * Check date already in certain range or not
     */
    public boolean isWithinRange(String dateToValidate, String dateFrom, String dateTo, boolean isTracker) {
        try {
            Date date;
            Date dateStart;
            Date dateEnnd;

            // In tracker mode the bounds use dashes and the value uses slashes, and the end is
            // midnight at the start of dateTo. Because the value has no time part, a value on
            // dateTo equals that end and passes.
            if (isTracker) {
                dateStart = formatTracker.parse(dateFrom);
                dateEnnd = formatTracker.parse(dateTo);
                date = formatTrackerCurrent.parse(dateToValidate);
            } else {
                dateStart = formatTracker.parse(dateFrom);
                Date dateToTemp = formatTracker.parse(dateTo);
                // Scale values carry a time of day, so the end moves to the next midnight to admit
                // any moment on dateTo. Both ends are inclusive, so exactly that midnight passes
                // too.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateToTemp);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                dateEnnd = calendar.getTime();
                date = formatScale.parse(dateToValidate);
            }
            if (date.compareTo(dateStart) >= 0 && date.compareTo(dateEnnd) <= 0) {
                return true;
            }
        } catch (Exception e) {
            // Any parse failure or null argument lands here and counts as out of range.
            return false;
        }

        return false;
    }

    /**
     * Count BMI value
     *
     * @param weight weight in kg
     * @param height height in cm
     * @return return bmi value
     */
    public static double getBMI(double weight, double height) {
        // Converts centimetres to metres; for example, 70 kg at 175 cm gives 70 / 3.0625 ≈ 22.86.
        // A height of 0 divides by zero, which for doubles yields Infinity or NaN instead of
        // throwing.
        height = height / 100;
        return weight / (height * height);
    }
}
