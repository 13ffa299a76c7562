/*
 * Checks that the service flag and the sync points written through one SimpleStorage are read back
 * by a second instance built on the same application context.
 */
package com.dradano.storage;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SimpleStorageTest {
    @Test
    public void flagAndSyncPointsAreKeptAcrossInstances() {
        SimpleStorage storage = new SimpleStorage(ApplicationProvider.getApplicationContext());
        // A fresh store starts with the flag off and no sync points.
        assertFalse(storage.getIsServiceStarted());
        assertEquals("", storage.getSyncPoints());
        storage.setIsServiceStarted(true);
        storage.updateSyncPoints();
        storage.updateSyncPoints();

        SimpleStorage other = new SimpleStorage(ApplicationProvider.getApplicationContext());
        assertTrue(other.getIsServiceStarted());
        // Each update adds one "HH:MM " entry, so two calls give for example "08:05 14:30 "; the
        // failure message shows the stored value.
        assertTrue(other.getSyncPoints(), other.getSyncPoints().matches("(\\d\\d:\\d\\d ){2}"));
    }
}
