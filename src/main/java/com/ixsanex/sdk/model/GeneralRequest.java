/*
 * Carries the inputs for one SDK call as a plain mutable bean. The Action says which operation is
 * wanted, and only the fields that operation needs are expected to be filled; the rest stay null.
 * Nothing here validates fields or links them to each other. Every getter returns exactly what its
 * setter last stored, and list setters keep the reference they are given rather than a copy.
 */
package com.ixsanex.sdk.model;

import com.ixsanex.sdk.IxsanexManager;
import com.ixsanex.sdk.internalmodel.UserWeightData;

import java.util.List;

public class GeneralRequest {

    /**
     * Holds AuthData even though the accessors are named getApplication and setApplication.
     */
    private AuthData application;
    private Action action;
    private ExternalUserSession externalUserSession;

    private String accessToken;
    private String startDate;
    private String endDate;
    private String userStepsTrackerToken;
    private IxsanexManager.IxsanexDeviceType deviceType;
    /**
     * Boxed, so null is a third state besides true and false. The accessors drop the "is" prefix,
     * so mapping by field name sees isProduction while bean-style mapping sees production.
     */
    private Boolean isProduction;
    /**
     * Outgoing weight entries use UserWeightData, whereas GeneralResponse returns WeightData under
     * the same name.
     */
    private List<UserWeightData> physicalHistories;
    private List<DailyActivity> fitnessDataSyncs;

    public List<UserWeightData> getPhysicalHistories() {
        return physicalHistories;
    }

    public void setPhysicalHistories(List<UserWeightData> physicalHistories) {
        this.physicalHistories = physicalHistories;
    }

    public List<DailyActivity> getFitnessDataSyncs() {
        return fitnessDataSyncs;
    }

    public void setFitnessDataSyncs(List<DailyActivity> fitnessDataSyncs) {
        this.fitnessDataSyncs = fitnessDataSyncs;
    }

    public AuthData getApplication() {
        return application;
    }

    public void setApplication(AuthData application) {
        this.application = application;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getUserStepsTrackerToken() {
        return userStepsTrackerToken;
    }

    public void setUserStepsTrackerToken(String userStepsTrackerToken) {
        this.userStepsTrackerToken = userStepsTrackerToken;
    }

    public IxsanexManager.IxsanexDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(IxsanexManager.IxsanexDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public ExternalUserSession getExternalUserSession() {
        return externalUserSession;
    }

    public void setExternalUserSession(ExternalUserSession externalUserSession) {
        this.externalUserSession = externalUserSession;
    }

    public Boolean getProduction() {
        return isProduction;
    }

    public void setProduction(Boolean production) {
        isProduction = production;
    }

    /**
     * Constants are written as lowercase method-style words, so name() yields strings such as
     * getDevices. Renaming a constant changes that string and reordering changes ordinal(), and
     * either affects anything that relies on them.
     */
    public enum Action {
        getDevices, getAccessToken, isAuthorized, externalLogout, getActivityHistory, getSleepDuration, updateActivityHistory, getWeightHistory, updateWeightHistory, getDeveloperSettings, getWorkouts, getAllDayHRData, getHeartRateData
    }
}
