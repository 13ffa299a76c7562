/*
 * Checks the rules the app management jobs use: when H365AppMaintenance reports maintenance in
 * progress, and how Version orders version strings. maintenance() sets both times, moves the clock
 * four hours, fetches and activates the config, then returns what redirectIfMaintenanceInProgress
 * says for those values.
 */
package com.dradano.appManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradano.MainActivity;
import com.dradano.start.AppManagementSteps;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;

/** The rules the jobs rest on: the maintenance window and the version order. */
@RunWith(RobolectricTestRunner.class)
public class H365AppManagementRulesTest {
    @After
    public void clearRemoteConfig() {
        System.clearProperty(FirebaseRemoteConfig.SOURCE_PROPERTY);
    }

    private boolean maintenance(String start, String end) throws Exception {
        AppManagementSteps.setRemoteConfig(Map.of("app_maintenance_start_datetime", start, "app_maintenance_end_datetime", end));
        ShadowSystemClock.advanceBy(Duration.ofHours(4));
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.fetchAndActivate();
        return new H365AppMaintenance().redirectIfMaintenanceInProgress(config);
    }

    @Test
    public void maintenanceWindowIncludesItsStartAndEndsAtItsEnd() throws Exception {
        // A main activity is set up before any maintenance check runs.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The start is inclusive and the end exclusive: now+0 to now+3600 counts, now-3600 to
        // now+0 does not.
        assertTrue(maintenance("now+0", "now+3600"));
        assertFalse(maintenance("now-3600", "now+0"));
        // A window still to come, a zero-length window and an empty start all count as no
        // maintenance.
        assertFalse(maintenance("now+60", "now+3600"));
        assertFalse(maintenance("now-60", "now-60"));
        assertFalse(maintenance("", "now+3600"));
    }

    @Test
    public void maintenanceTimesNeedANumericOffset() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Times with a numeric offset such as +0800 or -0500 are read; the same times with Z are
        // not, so that window counts as none.
        assertTrue(maintenance("2020-01-01T00:00:00+0800", "2999-01-01T00:00:00-0500"));
        assertFalse(maintenance("2020-01-01T00:00:00Z", "2999-01-01T00:00:00Z"));
    }

    @Test
    public void versionsComparePartByPartAsNumbers() {
        // Parts compare as numbers, so 9 is below 10, and trailing zero parts are ignored.
        assertTrue(new Version("1.9").compareTo(new Version("1.10")) < 0);
        assertEquals(new Version("1.2"), new Version("1.2.0"));
        // A part that is not a number makes the whole version equal 0.0.0, and any version sorts
        // above null.
        assertEquals(new Version("0.0.0"), new Version("1.2-beta"));
        assertEquals(1, new Version("0").compareTo(null));
    }
}
