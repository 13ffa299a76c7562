// Stand-in for the Samsung Health SDK and the Samsung Health app behind it (a host): the data store answers from records the run gives it.
package com.samsung.android.sdk.healthdata;

/** A device whose data Samsung Health holds. */
public class HealthDevice {
    private final String uuid;
    private final String manufacturer;
    private final String model;
    private final String customName;

    HealthDevice(String uuid, String manufacturer, String model, String customName) {
        this.uuid = uuid;
        this.manufacturer = manufacturer;
        this.model = model;
        this.customName = customName;
    }

    public String getUuid() {
        return uuid;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getCustomName() {
        return customName;
    }
}
