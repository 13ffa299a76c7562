/*
 * A mutable holder for one day's activity figures: only date and steps can be read back through
 * these methods, the other values are write-only, and unset numbers stay 0.
 */
package com.ixsanex.sdk.model;

/**
 * One day's activity, date "yyyy-MM-dd".
 */
public class DailyActivity {
    private String date;
    /**
     * An int, so a day's count must fit Integer.MAX_VALUE.
     */
    private int steps;
    private int activeTime;
    private double calories;
    /**
     * No unit is fixed here; it is passed through as given.
     */
    private double distance;
    private String stepsTrackerToken;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setActiveTime(int activeTime) {
        this.activeTime = activeTime;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setStepsTrackerToken(String stepsTrackerToken) {
        this.stepsTrackerToken = stepsTrackerToken;
    }
}
