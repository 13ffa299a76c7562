// Stand-in for Firebase Remote Config (a Google service): a small working replacement. It keeps the
// defaults, fetches the values from a local source that the run sets (the JSON object file named by
// the system property firebase.remoteconfig.file; no file means the fetch fails, as offline),
// serves the last fetch again within the minimum fetch interval (device clock) and activates.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String SOURCE_PROPERTY = "firebase.remoteconfig.file";

    // one instance per application (a new process, or a new Robolectric test, has a new one)
    private static FirebaseRemoteConfig instance;
    private final Application application;

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> activated = new HashMap<>();
    private long fetchedAt;

    private FirebaseRemoteConfig(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseRemoteConfig(application);
        }
        return instance;
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            if (entry.getValue() != null) {
                this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    /** Fails when the source can't be read; a success has activated the fetched values. */
    public Task<Boolean> fetchAndActivate() {
        long now = SystemClock.elapsedRealtime();
        if (fetched == null || now - fetchedAt >= settings.minimumFetchIntervalInSeconds * 1000) {
            Map<String, String> values = fetchSource();
            if (values == null) {
                return new Task<>(false);
            }
            fetched = values;
            fetchedAt = now;
        }
        activated = fetched;
        return new Task<>(true);
    }

    public String getString(String key) {
        String value = activated.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    private static Map<String, String> fetchSource() {
        String file = System.getProperty(SOURCE_PROPERTY);
        if (file == null) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            Map<String, String> values = new HashMap<>();
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                values.put(entry.getKey(), entry.getValue().getAsString());
            }
            return values;
        } catch (Exception e) {
            return null;
        }
    }
}
