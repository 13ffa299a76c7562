/*
 * Runs the maintenance and forced-update checks as the app runs them, with the activities and
 * clock driven through AppManagementSteps. Remote Config values are given as a map, with times
 * written as now plus or minus seconds. steps.run with after and resume moves the clock on and
 * resumes the front activity, so the checks run again on the new values. Each test asserts on the
 * front activity and on any update dialog shown. The config source is a system property that
 * clearRemoteConfig removes after each test.
 */
package com.dradano.appManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.TextView;

import com.dradano.App;
import com.dradano.MainActivity;
import com.dradano.start.AppManagementSteps;
import com.dradano.start.Js;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;

/** The job as App starts it: on each activity resume, from the Remote Config values. */
@RunWith(RobolectricTestRunner.class)
public class H365AppManagementJobTest {
    private final Js js = new Js();
    /**
     * The steps drive the same harness the test launches, so steps.front and js.activity refer to
     * the same activities.
     */
    private final AppManagementSteps steps = new AppManagementSteps(js);

    @After
    public void clearRemoteConfig() {
        // Without this, values set in one test would still be the config source in the next.
        System.clearProperty(FirebaseRemoteConfig.SOURCE_PROPERTY);
    }

    @Test
    public void maintenanceWindowShowsMaintenanceUntilItIsOver() throws Exception {
        // A window that opened an hour ago and closes in an hour.
        AppManagementSteps.setRemoteConfig(Map.of("app_maintenance_start_datetime", "now-3600", "app_maintenance_end_datetime", "now+3600"));
        js.launch(null);
        steps.follow();
        // The maintenance screen replaces the main activity, which is destroyed; back must not
        // leave maintenance.
        Activity maintenance = steps.front().get();
        assertTrue(maintenance instanceof H365MaintenanceActivity);
        assertTrue(js.activity.get().isDestroyed());
        steps.press("back");
        assertFalse(maintenance.isFinishing());

        // The window now closed a minute ago; 14400 s is four hours on the clock before the
        // resume.
        AppManagementSteps.setRemoteConfig(Map.of("app_maintenance_start_datetime", "now-7200", "app_maintenance_end_datetime", "now-60"));
        steps.run(Map.of("after", 14400.0, "resume", true));
        assertTrue(maintenance.isDestroyed());
        // After maintenance ends the front activity is again the one js.activity refers to.
        assertSame(js.activity.get(), steps.front().get());
    }

    @Test
    public void higherMinimumVersionForcesTheStoreDialog() throws Exception {
        // The installed version must sort below 1.0.10 for the dialog to show; 0.9, set further
        // down, sorts below it, so there the dialog goes away.
        AppManagementSteps.setRemoteConfig(Map.of("force_update_min_version", "1.0.10"));
        MainActivity activity = js.launch(null);
        Dialog dialog = AppManagementSteps.dialog();
        assertNotNull(dialog);
        // Not cancelable, so back or a touch outside cannot close it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Mandatory Update", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        steps.press("OK");
        // OK starts a VIEW intent for the store page, recorded on the application.
        Intent store = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=sg.gov.hpb.healthy365", store.getDataString());

        AppManagementSteps.setRemoteConfig(Map.of("force_update_min_version", "0.9"));
        steps.run(Map.of("after", 14400.0, "resume", true));
        assertNull(AppManagementSteps.dialog());
        assertSame(activity, steps.front().get());
    }

    @Test
    public void maintenanceFoundInTheBackgroundRedirectsOnTheNextResume() throws Exception {
        js.launch(null);
        AppManagementSteps.setRemoteConfig(Map.of("app_maintenance_start_datetime", "now-3600", "app_maintenance_end_datetime", "now+3600"));
        // The clock moves four hours, as before each fetch in the rules test.
        ShadowSystemClock.advanceBy(Duration.ofHours(4));
        // the fetch completes after the app went to the background
        js.activity.pause().stop().restart().resume().pause();
        steps.follow();
        // Nothing may redirect while paused; the maintenance screen waits for the next resume.
        assertTrue(steps.front().get() instanceof MainActivity);

        js.activity.resume();
        steps.follow();
        assertTrue(steps.front().get() instanceof H365MaintenanceActivity);
    }

    @Test
    public void maintenanceDismissesTheUpdateDialog() throws Exception {
        AppManagementSteps.setRemoteConfig(Map.of("force_update_min_version", "1.0.10"));
        js.launch(null);
        Dialog dialog = AppManagementSteps.dialog();
        AppManagementSteps.setRemoteConfig(Map.of("force_update_min_version", "1.0.10",
                "app_maintenance_start_datetime", "now-3600", "app_maintenance_end_datetime", "now+3600"));
        steps.run(Map.of("after", 14400.0, "resume", true));
        // Starting maintenance must dismiss the update dialog that was open.
        assertTrue(shadowOf(dialog).hasBeenDismissed());
    }

    @Test
    public void updateDialogShowsOnTheMainActivityThatFollowsMaintenance() throws Exception {
        AppManagementSteps.setRemoteConfig(Map.of("force_update_min_version", "1.0.10"));
        js.launch(null);
        // OK is pressed first, so the dialog that shows at the end is a new one, not the first
        // still open.
        steps.press("OK");
        AppManagementSteps.setRemoteConfig(Map.of("force_update_min_version", "1.0.10",
                "app_maintenance_start_datetime", "now-3600", "app_maintenance_end_datetime", "now+3600"));
        // Maintenance starts, then ends four hours later, which brings a main activity back.
        steps.run(Map.of("after", 14400.0, "resume", true));
        AppManagementSteps.setRemoteConfig(Map.of("force_update_min_version", "1.0.10",
                "app_maintenance_start_datetime", "now-7200", "app_maintenance_end_datetime", "now-60"));
        steps.run(Map.of("after", 14400.0, "resume", true));

        Dialog dialog = AppManagementSteps.dialog();
        assertNotNull(dialog);
        Context context = dialog.getContext();
        // The dialog's context may be wrapped, for example in a themed wrapper; unwrapping stops
        // at the first Activity and would fail with a ClassCastException on any other non-wrapper
        // context.
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // The dialog must belong to the main activity now in front, not to the one destroyed by
        // maintenance.
        assertSame(steps.front().get(), context);
    }
}
