/*
 * Groups the general, tracker and scale settings into one holder. Each part stays null until its
 * setter is called, so a caller reading a part must check for null first.
 */
package com.ixsanex.sdk.internalmodel;

import com.ixsanex.sdk.model.IxsanexSetting;

public class DeveloperSettings {
    private IxsanexSetting generalSettings;
    private TrackerSettings trackerSettings;
    private ScaleSettings scaleSettings;

    public IxsanexSetting getGeneralSettings() {
        return generalSettings;
    }

    public void setGeneralSettings(IxsanexSetting generalSettings) {
        this.generalSettings = generalSettings;
    }

    public TrackerSettings getTrackerSettings() {
        return trackerSettings;
    }

    public void setTrackerSettings(TrackerSettings trackerSettings) {
        this.trackerSettings = trackerSettings;
    }

    public ScaleSettings getScaleSettings() {
        return scaleSettings;
    }

    public void setScaleSettings(ScaleSettings scaleSettings) {
        this.scaleSettings = scaleSettings;
    }
}
