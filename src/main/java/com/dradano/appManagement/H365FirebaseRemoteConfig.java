/*
 * Holds lazily created Remote Config state shared by the management classes: one default-value map
 * that the checkers fill and the job hands to Remote Config, one fetch-settings object, and the
 * parameter key names.
 */
package com.dradano.appManagement;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;

public class H365FirebaseRemoteConfig {

    private static HashMap<String, Object> sFirebaseDefaultMap;
    private static FirebaseRemoteConfigSettings sConfigSettings;

    static HashMap<String, Object> getDefaultMap() {
        // Created on the first call and returned on every later one, so every caller adds to the
        // same map.
        if(sFirebaseDefaultMap == null) {
            sFirebaseDefaultMap = new HashMap<>();
        }
        return sFirebaseDefaultMap;
    }

    static FirebaseRemoteConfigSettings getFirebaseRemoteConfigSettings() {
        if(sConfigSettings == null) {
            // Cache fetch for 4 hours
            sConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600 * 4)
                .build();
        }
        return sConfigSettings;
    }

    /**
     * Each constant carries a Remote Config parameter name; get() and label return the same
     * string.
     */
    enum Key {
        MIN_VERSION_CODE("force_update_min_version"),
        MAINTENANCE_START_DATETIME("app_maintenance_start_datetime"),
        MAINTENANCE_END_DATETIME("app_maintenance_end_datetime");

        public final String label;

        Key(String label) {
            this.label = label;
        }

        String get() {
            return this.label;
        }
    }

}
