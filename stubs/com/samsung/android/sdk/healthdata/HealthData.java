// Stand-in for the Samsung Health SDK and the Samsung Health app behind it (a host): the data store answers from records the run gives it.
package com.samsung.android.sdk.healthdata;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * One record's values. A missing number reads as 0, a missing text or blob as null. A blob given
 * as objects is handed out as the app stores it: gzip-compressed JSON.
 */
public class HealthData {
    private final Map<String, Object> values;

    HealthData(Map<String, Object> values) {
        this.values = values;
    }

    private Number number(String key) {
        Object value = values.get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        return value == null ? 0 : Double.valueOf(String.valueOf(value));
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value instanceof String ? Long.parseLong((String) value) : number(key).longValue();
    }

    public byte[] getBlob(String key) {
        Object value = values.get(key);
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
            zip.write(new Gson().toJson(value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
