// Stand-in for the Samsung Health SDK and the Samsung Health app behind it (a host): the data store answers from records the run gives it.
package com.samsung.android.sdk.healthdata;

import java.util.ArrayList;
import java.util.List;

/** The devices Samsung Health knows. */
public class HealthDeviceManager {
    private final HealthDataStore store;

    public HealthDeviceManager(HealthDataStore store) {
        this.store = store;
    }

    public List<HealthDevice> getAllDevices() {
        store.checkConnected();
        return new ArrayList<>(SamsungHealthApp.devices);
    }
}
