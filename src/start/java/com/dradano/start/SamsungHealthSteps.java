// Part of the start command: gives the Samsung Health stand-in (SamsungHealthApp) what the run says
// the Samsung Health app holds: availability, granted read permissions, whether a permission
// request is granted, devices and records per data type.
package com.dradano.start;

import com.samsung.android.sdk.healthdata.SamsungHealthApp;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SamsungHealthSteps {
    private static final String PREFIX = "com.samsung.health.";
    private static final Pattern TIME = Pattern.compile("today(-\\d+)? (\\d\\d:\\d\\d(:\\d\\d)?)");

    /**
     * {"samsungHealth": {"available": b, "errorCode": n, "granted": [types], "grantOnRequest": b,
     * "devices": [{uuid, manufacturer, model, customName}], "records": {type: [records]}}}: each
     * key given replaces what the app held (records per data type). Data types may be short
     * ("step_count"); a text "today HH:mm[:ss]" or "today-N HH:mm[:ss]" in a record becomes that
     * Singapore time in milliseconds.
     */
    @SuppressWarnings("unchecked")
    public static String run(Map<String, Object> spec) {
        if (spec.containsKey("available")) {
            SamsungHealthApp.available = (Boolean) spec.get("available");
        }
        if (spec.containsKey("errorCode")) {
            SamsungHealthApp.errorCode = ((Number) spec.get("errorCode")).intValue();
        }
        if (spec.containsKey("granted")) {
            SamsungHealthApp.granted.clear();
            for (Object type : (List<Object>) spec.get("granted")) {
                SamsungHealthApp.granted.add(dataType(type));
            }
        }
        if (spec.containsKey("grantOnRequest")) {
            SamsungHealthApp.grantOnRequest = (Boolean) spec.get("grantOnRequest");
        }
        if (spec.containsKey("devices")) {
            SamsungHealthApp.devices.clear();
            for (Object item : (List<Object>) spec.get("devices")) {
                Map<String, Object> device = Js.map(item);
                SamsungHealthApp.addDevice((String) device.get("uuid"), (String) device.get("manufacturer"),
                        (String) device.get("model"), (String) device.get("customName"));
            }
        }
        if (spec.containsKey("records")) {
            for (Map.Entry<String, Object> entry : Js.map(spec.get("records")).entrySet()) {
                String type = dataType(entry.getKey());
                SamsungHealthApp.records.remove(type);
                for (Object record : (List<Object>) entry.getValue()) {
                    SamsungHealthApp.addRecord(type, (Map<String, Object>) times(record));
                }
            }
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> entry : SamsungHealthApp.records.entrySet()) {
            counts.put(entry.getKey().replace(PREFIX, ""), entry.getValue().size());
        }
        return "samsung health: " + (SamsungHealthApp.available ? "available" : "not available (" + SamsungHealthApp.errorCode + ")")
                + ", granted " + SamsungHealthApp.granted + ", request " + (SamsungHealthApp.grantOnRequest ? "granted" : "refused")
                + ", " + SamsungHealthApp.devices.size() + " devices, records " + counts;
    }

    private static String dataType(Object type) {
        String name = String.valueOf(type);
        return name.contains(".") ? name : PREFIX + name;
    }

    /** The value with each "today-N HH:mm" text turned into milliseconds (Singapore time). */
    @SuppressWarnings("unchecked")
    static Object times(Object value) {
        if (value instanceof String) {
            Matcher time = TIME.matcher((String) value);
            if (time.matches()) {
                ZonedDateTime day = ZonedDateTime.now(ZoneId.of("Asia/Singapore"))
                        .minusDays(time.group(1) == null ? 0 : Long.parseLong(time.group(1).substring(1)));
                return day.with(LocalTime.parse(time.group(2))).toInstant().toEpochMilli();
            }
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), times(entry.getValue()));
            }
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(times(item));
            }
            return list;
        }
        return value;
    }
}
