/*
 * Serves as a shared in-memory hand-off point for fetched health data: code that receives lists
 * stores them here, and other code reads them back through the shared instance. It keeps seven
 * independent list slots with no locking and no link between them. emptyData resets every slot at
 * once, after which each getter returns null rather than an empty list.
 */
package com.ixsanex.sdk.utils;

import com.ixsanex.sdk.model.IxsanexDevice;
import com.ixsanex.sdk.model.AllDayHeartRate;
import com.ixsanex.sdk.model.DailyActivity;
import com.ixsanex.sdk.model.RawHeartRateData;
import com.ixsanex.sdk.model.SleepDuration;
import com.ixsanex.sdk.model.WeightData;
import com.ixsanex.sdk.model.Workout;

import java.util.List;

public class DataPassingHelper {

    private List<DailyActivity> dailyActivities;
    private List<IxsanexDevice> ixsanexDevices;
    private List<SleepDuration> sleepDurations;
    private List<WeightData> weightDatas;
    private List<Workout> workouts;
    private List<AllDayHeartRate> allDayHeartRates;
    private List<RawHeartRateData> rawHeartRateDatas;

    /**
     * Created eagerly at class load. Because it is public, code may use this field directly as
     * well as through getInstance().
     */
    public static final DataPassingHelper instance = new DataPassingHelper();

    /**
     * The constructor is public, so new DataPassingHelper() yields a separate holder whose data is
     * not seen through getInstance().
     */
    public DataPassingHelper() {
    }

    public static DataPassingHelper getInstance() {
        return instance;
    }

    /**
     * Callers reading afterwards must handle null. Lists handed out earlier stay untouched,
     * because only the references held here are dropped.
     */
    public void emptyData() {
        dailyActivities = null;
        ixsanexDevices = null;
        sleepDurations = null;
        weightDatas = null;
        workouts = null;
        allDayHeartRates = null;
        rawHeartRateDatas = null;
    }

    public List<RawHeartRateData> getRawHeartRateDatas() {
        return rawHeartRateDatas;
    }

    public void setRawHeartRateDatas(List<RawHeartRateData> rawHeartRateDatas) {
        // Stores the caller's list reference as is, so later changes to that list show through the
        // getter; every other setter here does the same.
        this.rawHeartRateDatas = rawHeartRateDatas;
    }

    public List<AllDayHeartRate> getAllDayHeartRates() {
        return allDayHeartRates;
    }

    public void setAllDayHeartRates(List<AllDayHeartRate> allDayHeartRates) {
        this.allDayHeartRates = allDayHeartRates;
    }

    public List<Workout> getWorkouts() {
        return workouts;
    }

    public void setWorkouts(List<Workout> workouts) {
        this.workouts = workouts;
    }

    public List<IxsanexDevice> getIxsanexDevices() {
        return ixsanexDevices;
    }

    public void setIxsanexDevices(List<IxsanexDevice> ixsanexDevices) {
        this.ixsanexDevices = ixsanexDevices;
    }

    public List<WeightData> getWeightDatas() {
        return weightDatas;
    }

    public void setWeightDatas(List<WeightData> weightDatas) {
        this.weightDatas = weightDatas;
    }

    public List<SleepDuration> getSleepDurations() {
        return sleepDurations;
    }

    public void setSleepDurations(List<SleepDuration> sleepDurations) {
        this.sleepDurations = sleepDurations;
    }

    public List<DailyActivity> getDailyActivities() {
        return dailyActivities;
    }

    public void setDailyActivities(List<DailyActivity> dailyActivities) {
        this.dailyActivities = dailyActivities;
    }
}
