/*
 * Keeps the SDK's persistent state in one private SharedPreferences file behind a lazily created
 * singleton. Every setter puts one value through the single shared editor and commits at once, so
 * each change is on disk when the setter returns. The user GUID and access token pass through
 * SecurityHelper on the way in and out. The JSON settings, flags, weight history and sync date are
 * stored as given.
 */
package com.ixsanex.sdk.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixsanex.sdk.IxsanexManager;
import com.ixsanex.sdk.security.SecurityHelper;

import java.util.Calendar;
import java.util.Date;

public class IxsanexPreferencesManager {


    private static final String TAG_LOG = IxsanexPreferencesManager.class.getSimpleName();

    /**
     * Changing this name points to a different file and leaves values saved earlier unreachable;
     * the same holds for the key strings below.
     */
    private final static String APP_SHARED_PREFS = "VavSDKPreferences";
    private final SharedPreferences appSharedPrefs;
    /**
     * One editor is shared by all setters, and none of them checks the boolean that commit
     * returns.
     */
    private final SharedPreferences.Editor prefsEditor;
    private static IxsanexPreferencesManager instance;

    private static final String USER_ACCESS_TOKEN = "USER_ACCESS_TOKEN";
    private static final String USER_GUID = "USER_GUID";
    private static final String USER_IS_LOGGED_IN = "USER_IS_LOGGED_IN";
    private static final String USER_SETTINGS = "USER_SETTINGS";
    private static final String WEIGHT_HISTORY_DATA = "WEIGHT_HISTORY_DATA";
    private static final String IS_KEY_GENERATED = "IS_KEY_GENERATED";
    private static final String LAST_SYNC_DATE = "LAST_SYNC_DATE";
    private static final String DEVELOPER_SETTINGS = "DEVELOPER_SETTINGS";

    /**
     * Reads the application from IxsanexManager, so that must be available before the first
     * getInstance() call.
     */
    private IxsanexPreferencesManager() {
        this.appSharedPrefs = IxsanexManager.getInstance().getApplication()
                .getSharedPreferences(APP_SHARED_PREFS, Activity.MODE_PRIVATE);
        this.prefsEditor = appSharedPrefs.edit();
    }

    public static IxsanexPreferencesManager getInstance() {
        if (instance == null) instance = new IxsanexPreferencesManager();
        return instance;
    }

    public void clearPreferences() {
        // Removes every key, including the login flag, encrypted values and sync date, so each
        // getter afterwards returns its default.
        prefsEditor.clear();
        prefsEditor.commit();
    }

    public String getUserGuid() {
        // A missing entry still goes through decryptString, with the default as its input.
        return SecurityHelper.getInstance().decryptString(appSharedPrefs.getString(USER_GUID, ""));
    }

    public void setUserGuid(String userGuid) {
        prefsEditor.putString(USER_GUID, SecurityHelper.getInstance().encryptString(userGuid));
        prefsEditor.commit();
    }

    public String getUserAccessToken() {
        return SecurityHelper.getInstance().decryptString(appSharedPrefs.getString(USER_ACCESS_TOKEN, ""));
    }

    public void setUserAccessToken(String userAccessToken) {
        prefsEditor.putString(USER_ACCESS_TOKEN, SecurityHelper.getInstance().encryptString(userAccessToken));
        prefsEditor.commit();
    }

    public String getUserSettings() {
        // Null until IxsanexSetting stores its JSON through one of its setters.
        return appSharedPrefs.getString(USER_SETTINGS, null);
    }

    public void setUserSettings(String userSettings) {
        prefsEditor.putString(USER_SETTINGS, userSettings);
        prefsEditor.commit();
    }

    public String getDeveloperSettings() {
        // Null until something is saved; DeveloperSettingsHelper reads this once, when it is
        // created.
        return appSharedPrefs.getString(DEVELOPER_SETTINGS, null);
    }

    public void setDeveloperSettings(String developerSettings) {
        prefsEditor.putString(DEVELOPER_SETTINGS, developerSettings);
        prefsEditor.commit();
    }

    public boolean getUserIsLoggedIn() {
        return appSharedPrefs.getBoolean(USER_IS_LOGGED_IN, false);
    }

    public void setUserIsLoggedIn(boolean val) {
        prefsEditor.putBoolean(USER_IS_LOGGED_IN, val);
        prefsEditor.commit();
    }

    public boolean getIsKeyGenerated() {
        return appSharedPrefs.getBoolean(IS_KEY_GENERATED, false);
    }

    public void setIsKeyGenerated(boolean val) {
        prefsEditor.putBoolean(IS_KEY_GENERATED, val);
        prefsEditor.commit();
    }

    public String getWeightHistoryData() {
        return appSharedPrefs.getString(WEIGHT_HISTORY_DATA, null);
    }

    public void setWeightHistoryData(String weightHistoryData) {
        prefsEditor.putString(WEIGHT_HISTORY_DATA, weightHistoryData);
        prefsEditor.commit();
    }

    public Long getLastSyncDate() {
        // Returns 0 when no sync date was ever stored.
        return appSharedPrefs.getLong(LAST_SYNC_DATE, 0);
    }

    public void setLastSyncDate(Date date) {
        // Truncates to local midnight in the default time zone, so only the day is kept: any time
        // during a day stores the milliseconds of that day's start.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        prefsEditor.putLong(LAST_SYNC_DATE, cal.getTimeInMillis());
        prefsEditor.commit();
    }
}
