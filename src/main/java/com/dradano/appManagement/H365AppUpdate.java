package com.dradano.appManagement;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dradano.App;
import com.jallelin.pph.logger.PPHLogger;
import com.jallelin.pph.logger.PPHXLogger;

import java.util.HashMap;

class H365AppUpdate {

    private String mMinUpdateVersionCodeKey;
    private AlertDialog mAlertDialog;
    private PPHLogger logger = PPHXLogger.getSharedInstance(App.getInstance());
    private String TAG = "AppUpdate";

    public H365AppUpdate(){
        mMinUpdateVersionCodeKey = H365FirebaseRemoteConfig.Key.MIN_VERSION_CODE.get();

        // use the installed version as the default minimum version
        HashMap<String, Object> firebaseDefaultMap = H365FirebaseRemoteConfig.getDefaultMap();
        // If the package lookup fails this stores null, which Version later turns into 0.0.0.
        firebaseDefaultMap.put(mMinUpdateVersionCodeKey, getCurrentVersionCode());
    }

    /**
     * @return true if update modal is displayed, false otherwise
     */
    boolean checkForUpdate(FirebaseRemoteConfig firebaseRemoteConfig) {
        // Both strings go through Version, which maps null or malformed text to 0.0.0. Example:
        // remote 2.10 against installed 2.9.5 gives 2 = 2, then 9 < 10, so the current version is
        // lower and the dialog path runs.
        String minUpdateVersionCode = firebaseRemoteConfig.getString(mMinUpdateVersionCodeKey);
        Version newVersion = new Version(minUpdateVersionCode);
        Version currVersion = new Version(getCurrentVersionCode());

        if (currVersion.compareTo(newVersion) < 0) {
            // OPEN DIALOG
            logger.info("RemoteNotification", "App version is lower than minimum required version");
            //check if current thread is main thread, to prevent crash
            if(Looper.getMainLooper().getThread() != Thread.currentThread()) return false;

            // The dialog is built against the activity current at that time and reused by later
            // checks until reset, or until its window is gone (dismissed, or its activity destroyed).
            if(mAlertDialog == null || !mAlertDialog.getWindow().getDecorView().isAttachedToWindow()) {
                // With no current activity, or one that is finishing, no dialog is built and false
                // is returned; a later check can try again.
                final Activity currentActivity = App.getInstance().getCurrentActivity();
                if(currentActivity==null) return false;
                if(currentActivity.isFinishing()) return false;
                final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setTitle("Mandatory Update")
                        .setMessage("You must update the Healthy 365 in order to continue. This should only take a few moments.")
                        .setCancelable(false)
                        .setPositiveButton("OK", (dialog,id) -> {
                            try {
                                Activity activity = App.getInstance().getCurrentActivity();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=sg.gov.hpb.healthy365"));
                                if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
                                    activity.startActivity(intent);
                                } else {
                                    logger.info(TAG, "activity can't process intent");
                                }
                            }
                            catch (Exception e){
                                logger.info(TAG, "open h365 market fail");
                            }
                        });
                mAlertDialog = builder.create();
            }

            // Returns true only when this call makes the dialog visible; a dialog that is already
            // showing leads to false.
            if(!mAlertDialog.isShowing()){
                mAlertDialog.show();
                return true;
            }
        }
        return false;
    }

    void reset()
    {
        // Only a showing dialog is dismissed and dropped, so the next check that finds the version
        // too low builds a new one.
        if(mAlertDialog!=null && mAlertDialog.isShowing()){ // dismiss upgrade dialog due to maintenance
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }


    private String getCurrentVersionCode() {
        try {
            String packageName = App.getInstance().getPackageName();
            PackageInfo info = App.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            // Returns versionName rather than versionCode, so dotted names are compared; a missing
            // package gives null.
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

}
