/*
 * Runs one Remote Config driven management pass. The constructor builds the maintenance and update
 * checkers, which put their defaults into the shared default map, then applies the fetch settings
 * and that map to the Remote Config instance. start() fetches and activates values and, on
 * success, either handles maintenance and drops any update dialog, or checks for a forced update.
 */
package com.dradano.appManagement;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dradano.App;
import com.jallelin.pph.logger.PPHLogger;
import com.jallelin.pph.logger.PPHXLogger;

import java.util.HashMap;

public class H365AppManagementJob {

    private final H365AppMaintenance mAppMaintenance;
    private final H365AppUpdate mAppUpdate;
    private final FirebaseRemoteConfig mFirebaseRemoteConfig;
    HashMap<String, Object> mFirebaseDefaultMap;
    private PPHLogger logger = PPHXLogger.getSharedInstance(App.getInstance());

    public H365AppManagementJob() {

        // Building both checkers first puts their keys into the shared default map before that map
        // is passed to setDefaultsAsync.
        mAppMaintenance = new H365AppMaintenance();
        mAppUpdate = new H365AppUpdate();

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setConfigSettingsAsync(H365FirebaseRemoteConfig.getFirebaseRemoteConfigSettings());
        mFirebaseDefaultMap = H365FirebaseRemoteConfig.getDefaultMap();
        mFirebaseRemoteConfig.setDefaultsAsync(mFirebaseDefaultMap);

    }

    public void start() {

        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            // A failed fetch skips both checks, so neither the maintenance redirect nor the update
            // dialog runs on this pass.
            if (!task.isSuccessful()) {
                return;
            }

            boolean maintenanceInProgress = mAppMaintenance.redirectIfMaintenanceInProgress(mFirebaseRemoteConfig);
            if (maintenanceInProgress) {
                mAppUpdate.reset();
            } else {
                // Any exception from the update check is logged and swallowed inside the listener.
                try{
                    mAppUpdate.checkForUpdate(mFirebaseRemoteConfig);
                } catch(Exception e){
                  logger.info("AppManagement", "upgrade crash");
                }
            }
        });

    }

}
