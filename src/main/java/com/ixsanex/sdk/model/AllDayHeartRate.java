package com.ixsanex.sdk.model;

/**
 * One day's heart-rate summary as the server holds it, date "yyyy-MM-dd".
 */
public class AllDayHeartRate {
    private String date;
    private Integer restingHeartRate;
    private Integer averageHeartRate;
    private Integer maxHeartRate;
}
