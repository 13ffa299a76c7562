/*
 * Collects the outcome of one SDK call: a Status plus one payload slot for each kind of data the
 * server can return. A slot is filled only by the call that produces it, so the others remain
 * null, and readers should check the slot their action uses. It is a plain bean with no logic, and
 * its setters keep the list references they are given.
 */
package com.ixsanex.sdk.model;

import com.ixsanex.sdk.internalmodel.DeveloperSettings;

import java.util.List;

public class GeneralResponse {

    private Status status;

    private String accessToken;
    private List<WeightData> physicalHistories;
    private List<DailyActivity> fitnessDataSyncs;
    private List<SleepDuration> sleepDataSyncs;
    private List<IxsanexDevice> ixsanexDevices;
    /**
     * The field is named workoutHeartRates while its accessors are getWorkouts and setWorkouts, so
     * field-based and bean-based mapping see different names.
     */
    private List<Workout> workoutHeartRates;
    private List<AllDayHeartRate> allDayHRDatas;
    /**
     * Holds raw per-sample heart-rate data, grouped by day in RawHeartRateData.
     */
    private List<RawHeartRateData> externalHeartRateDatas;

    /**
     * Comes from the internal model package, unlike the other payload types.
     */
    private DeveloperSettings developerSettings;

    public List<RawHeartRateData> getExternalHeartRateDatas() {
        return externalHeartRateDatas;
    }

    public void setExternalHeartRateDatas(List<RawHeartRateData> externalHeartRateDatas) {
        this.externalHeartRateDatas = externalHeartRateDatas;
    }

    public List<AllDayHeartRate> getAllDayHRDatas() {
        return allDayHRDatas;
    }

    public void setAllDayHRDatas(List<AllDayHeartRate> allDayHRDatas) {
        this.allDayHRDatas = allDayHRDatas;
    }

    public List<Workout> getWorkouts() {
        return workoutHeartRates;
    }

    public void setWorkouts(List<Workout> workoutHeartRates) {
        this.workoutHeartRates = workoutHeartRates;
    }

    public DeveloperSettings getDeveloperSettings() {
        return developerSettings;
    }

    public void setDeveloperSettings(DeveloperSettings developerSettings) {
        this.developerSettings = developerSettings;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public List<DailyActivity> getFitnessDataSyncs() {
        return fitnessDataSyncs;
    }

    public void setFitnessDataSyncs(List<DailyActivity> fitnessDataSyncs) {
        this.fitnessDataSyncs = fitnessDataSyncs;
    }

    public List<WeightData> getPhysicalHistories() {
        return physicalHistories;
    }

    public void setPhysicalHistories(List<WeightData> physicalHistories) {
        this.physicalHistories = physicalHistories;
    }

    public List<IxsanexDevice> getIxsanexDevices() {
        return ixsanexDevices;
    }

    public void setIxsanexDevices(List<IxsanexDevice> ixsanexDevices) {
        this.ixsanexDevices = ixsanexDevices;
    }

    public List<SleepDuration> getSleepDataSyncs() {
        return sleepDataSyncs;
    }

    public void setSleepDataSyncs(List<SleepDuration> sleepDataSyncs) {
        this.sleepDataSyncs = sleepDataSyncs;
    }
}
