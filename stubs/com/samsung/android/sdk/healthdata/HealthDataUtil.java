// Stand-in for the Samsung Health SDK and the Samsung Health app behind it (a host): the data store answers from records the run gives it.
package com.samsung.android.sdk.healthdata;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Reads structured blobs (gzip-compressed JSON arrays) such as an exercise's live_data. */
public class HealthDataUtil {
    public static <T> List<T> getStructuredDataList(byte[] blob, Class<T> type) {
        List<T> result = new ArrayList<>();
        try (InputStreamReader reader = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(blob)), StandardCharsets.UTF_8)) {
            JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
            Gson gson = new Gson();
            for (JsonElement element : array) {
                result.add(gson.fromJson(element, type));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a structured data blob", e);
        }
        return result;
    }
}
