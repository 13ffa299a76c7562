package com.ixsanex.sdk.utils;

/**
 * The tracker's own date (year, month 1-12, day), read from the band before its steps, which the
 * band counts back from that date.
 */
public class TrackerTimeHelper {

    private static final TrackerTimeHelper instance = new TrackerTimeHelper();
    private int year;
    private int month;
    private int day;

    public static TrackerTimeHelper getInstance() {
        return instance;
    }

    private TrackerTimeHelper() {
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
