// Stand-in for Firebase remote config (com.google.firebase.remoteconfig.FirebaseRemoteConfig).
// fetch reads the project's published values from the data file next to this one
// (stubs/com/google/firebase/remoteconfig/remote_config.json, relative to the project folder,
// or the file named by the system property "remoteconfig.file"); activateFetched makes them the
// active values. A key without an active value falls back to its default, then to "".
// Values are kept as text and read as the type asked for, as the service sends them.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long fetchedAt;
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    /** Values fetched less than cacheExpirationSeconds ago are reused, unless in developer mode. */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        boolean developer = settings != null && settings.developerMode;
        // Outside developer mode, Firebase also throttles frequent fetches and fails them; this
        // stub never does.
        if (!developer && fetchedAt > 0 && System.currentTimeMillis() - fetchedAt < cacheExpirationSeconds * 1000) {
            return new Task<>(null, null);
        }
        try {
            File file = new File(System.getProperty("remoteconfig.file", "stubs/com/google/firebase/remoteconfig/remote_config.json"));
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
            fetched = values;
            fetchedAt = System.currentTimeMillis();
            return new Task<>(null, null);
        } catch (Exception e) {
            return new Task<>(null, new Exception("fetch failed: " + e.getMessage(), e));
        }
    }

    /** Returns false when there was nothing new to activate. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    private synchronized String value(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }

    public String getString(String key) {
        return value(key);
    }

    public boolean getBoolean(String key) {
        // Firebase also reads "t" as true; this stub does not.
        return value(key).matches("(?i)true|1|yes|on|y");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(value(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(value(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
