package com.ixsanex.sdk.model;

/**
 * One workout as the server holds it, times "yyyy-MM-dd HH:mm:ss".
 */
public class Workout {
    private String startTime;
    private String endTime;
    private String type;
    private Integer averageHeartRate;
    private Integer maxHeartRate;
}
