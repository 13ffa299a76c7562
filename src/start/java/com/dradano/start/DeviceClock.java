// The clock of a simulated tracker: the local time the app last set, running on from then (before
// that, this machine's time in the device's zone). Its date decides which day a day index means.
package com.dradano.start;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import static org.robolectric.Shadows.shadowOf;

class DeviceClock {
    private final ZoneId zone;
    private LocalDateTime setTo;
    private long setAt;

    DeviceClock(ZoneId zone) {
        this.zone = zone;
    }

    void set(LocalDateTime time) {
        setTo = time;
        setAt = System.currentTimeMillis();
    }

    LocalDateTime now() {
        return setTo == null ? LocalDateTime.now(zone) : setTo.plus(Duration.ofMillis(System.currentTimeMillis() - setAt));
    }

    LocalDate today() {
        return now().toLocalDate();
    }

    /** The user allows the app to scan and connect (the permissions a tracker setup asks for). */
    static void grantBluetooth() {
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN");
    }
}
