/*
 * Holds one day of activity figures (date parts, active time, steps, calories, distance and sleep
 * time) as a plain Serializable value with getters and setters. Fields change only through the
 * constructors and setters. getDate is the only value derived from them.
 */
package com.ixsanex.sdk.internalmodel;

import java.io.Serializable;

public class ActivityBandData implements Serializable {
    /**
     * All int fields start at 0 and no range is checked, so any month, day or negative count is
     * stored exactly as given.
     */
    private int year, month, day, activeTime, steps, calories, sleepTime;
    private float distance;

    public ActivityBandData() {

    }

    /**
     * Leaves sleepTime at 0, so a reader can't tell an unset sleep time from a real zero.
     */
    public ActivityBandData(int year, int month, int day, int activeTime, int steps, int calories, float distance) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.activeTime = activeTime;
        this.steps = steps;
        this.calories = calories;
        this.distance = distance;
    }

    public ActivityBandData(int year, int month, int day, int activeTime, int steps, int calories, float distance, int sleepTime) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.activeTime = activeTime;
        this.steps = steps;
        this.calories = calories;
        this.distance = distance;
        this.sleepTime = sleepTime;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    /**
     * Builds year/MM/DD. Month and day are zero-padded to two digits by %02d, while the year is
     * appended unpadded. So year 5, month 3, day 7 gives "5/03/07", and a month of 12 stays "12".
     */
    public String getDate() {
        return year+"/"+ String.format("%02d",month)+"/"+ String.format("%02d", day);
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(int activeTime) {
        this.activeTime = activeTime;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }
}
