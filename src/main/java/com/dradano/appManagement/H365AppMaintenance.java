package com.dradano.appManagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dradano.App;
import com.dradano.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Decides from two remote config timestamps whether a maintenance window is open, and moves the
 * user into or out of H365MaintenanceActivity.
 */
class H365AppMaintenance {

    private String mMaintenanceStartKey;
    private String mMaintenanceEndKey;

    public H365AppMaintenance() {
        mMaintenanceStartKey = H365FirebaseRemoteConfig.Key.MAINTENANCE_START_DATETIME.get();
        mMaintenanceEndKey = H365FirebaseRemoteConfig.Key.MAINTENANCE_END_DATETIME.get();

        // register empty defaults for the maintenance keys
        HashMap<String, Object> firebaseDefaultMap = H365FirebaseRemoteConfig.getDefaultMap();
        // Empty defaults mean no window until both keys are set remotely; these must be in the
        // shared map before H365AppManagementJob registers it.
        firebaseDefaultMap.put(mMaintenanceStartKey, "");
        firebaseDefaultMap.put(mMaintenanceEndKey, "");
    }

    /**
     * @return true while maintenance is in progress or when leaving the maintenance screen, false otherwise
     */
    boolean redirectIfMaintenanceInProgress(FirebaseRemoteConfig firebaseRemoteConfig) {
        Activity currentActivity = App.getInstance().getCurrentActivity();
        if (isMaintenanceInProgress(firebaseRemoteConfig)) {
            // With no current activity (app in the background) the redirect waits for the next
            // resume, which runs this check again.
            if (currentActivity != null && !(currentActivity instanceof H365MaintenanceActivity)) {
                Intent intent = new Intent(App.getInstance(), H365MaintenanceActivity.class);
                // NEW_TASK with CLEAR_TASK drops the whole back stack, so back cannot return to
                // the app behind the maintenance screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Finish the current activity shortly after the maintenance screen is started
                new Handler().postDelayed(currentActivity::finish, 100);
                // The finish runs 100 ms later, so the current activity is still alive when it
                // starts this intent.
                currentActivity.startActivity(intent);
            }

            return true;
        }
        else {
            if (currentActivity instanceof H365MaintenanceActivity) {
                new Handler().postDelayed(currentActivity::finish, 100);

                // Reset app to MainActivity. Clear existing activities in backstack
                Intent intent = new Intent(currentActivity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                currentActivity.startActivity(intent);


                // True here as well, so the caller skips the update check while the app restarts.
                return true;
            }
        }

        return false;
    }

    private boolean isMaintenanceInProgress(FirebaseRemoteConfig firebaseRemoteConfig) {
        String startDateTime = firebaseRemoteConfig.getString(mMaintenanceStartKey);
        String endDateTime = firebaseRemoteConfig.getString(mMaintenanceEndKey);

        if (
            startDateTime == null ||
            startDateTime.equals("") ||
            endDateTime == null ||
            endDateTime.equals("")
        ) {
            return false;
        }

        try {
            // The Z pattern expects a numeric offset such as +0800; a value that does not parse
            // counts as no maintenance.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
            Date maintenanceStartDate = df.parse(startDateTime);
            Date maintenanceEndDate = df.parse(endDateTime);

            if (maintenanceStartDate == null || maintenanceEndDate == null) {
                return false;
            }

            // An end at or before the start is treated as no window.
            if (maintenanceEndDate.compareTo(maintenanceStartDate) <= 0) {
                return false;
            }

            // Maintenance window start time <= now < maintenance window end time then maintenance in progress
            return new Date().compareTo(maintenanceStartDate) >= 0 && new Date().compareTo(maintenanceEndDate) < 0;

        } catch(ParseException e) {
            return false;
        }

    }
}
