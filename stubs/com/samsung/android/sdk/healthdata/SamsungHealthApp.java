// Stand-in for the Samsung Health SDK and the Samsung Health app behind it (a host): the data store answers from records the run gives it.
package com.samsung.android.sdk.healthdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the Samsung Health app holds in a run: whether it can be connected to (else the error
 * code reported), the data types whose read permission is granted, whether the user grants a
 * permission request, the devices, and the records of each data type (property name to value;
 * a blob such as live_data may be given as a list of objects).
 */
public class SamsungHealthApp {
    public static boolean available = true;
    public static int errorCode = HealthConnectionErrorResult.PLATFORM_NOT_INSTALLED;
    public static final Set<String> granted = new HashSet<>();
    public static boolean grantOnRequest = false;
    public static final List<HealthDevice> devices = new ArrayList<>();
    public static final Map<String, List<Map<String, Object>>> records = new HashMap<>();

    /** Back to an empty, available app with nothing granted. */
    public static void reset() {
        available = true;
        errorCode = HealthConnectionErrorResult.PLATFORM_NOT_INSTALLED;
        granted.clear();
        grantOnRequest = false;
        devices.clear();
        records.clear();
    }

    public static void addDevice(String uuid, String manufacturer, String model, String customName) {
        devices.add(new HealthDevice(uuid, manufacturer, model, customName));
    }

    public static void addRecord(String dataType, Map<String, Object> record) {
        List<Map<String, Object>> list = records.get(dataType);
        if (list == null) {
            list = new ArrayList<>();
            records.put(dataType, list);
        }
        list.add(record);
    }
}
