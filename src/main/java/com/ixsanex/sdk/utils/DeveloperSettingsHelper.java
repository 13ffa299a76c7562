/*
 * Keeps the developer settings in memory, loaded once from their JSON copy in preferences. The
 * instance is built when the class initializes, which also calls
 * IxsanexPreferencesManager.getInstance() and so needs the application to be available first.
 */
package com.ixsanex.sdk.utils;

import com.ixsanex.sdk.internalmodel.DeveloperSettings;

public class DeveloperSettingsHelper {

    private static final DeveloperSettingsHelper ourInstance = new DeveloperSettingsHelper();
    private DeveloperSettings developerSettings;

    public static DeveloperSettingsHelper getInstance() {
        return ourInstance;
    }

    private DeveloperSettingsHelper() {
        // Without stored JSON the settings stay null until the setter is called.
        if (IxsanexPreferencesManager.getInstance().getDeveloperSettings() != null)
            developerSettings = GsonHelper.getInstance().parseJSONString(IxsanexPreferencesManager.getInstance().getDeveloperSettings(), DeveloperSettings.class);
    }

    public DeveloperSettings getDeveloperSettings() {
        return developerSettings;
    }

    public void setDeveloperSettings(DeveloperSettings developerSettings) {
        // Changes only the in-memory copy; nothing is written back to preferences here.
        this.developerSettings = developerSettings;
    }
}
