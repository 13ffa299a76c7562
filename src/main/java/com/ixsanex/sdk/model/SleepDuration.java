package com.ixsanex.sdk.model;

/**
 * One day's sleep as the server holds it, date "yyyy-MM-dd", duration in minutes.
 */
public class SleepDuration {
    private String date;
    private int duration;
}
