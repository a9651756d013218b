// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig).
// There is no config server: values are the defaults the app sets (from its XML resource or a map),
// per namespace; fetch() completes with a failure and activateFetched() has nothing to activate.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.CompletedTask;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static final String DEFAULT_NAMESPACE = "configns:firebase";
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, Map<String, String>> defaults = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            // The application is taken by reflection, so this never fails for lack of an
            // initialised FirebaseApp, unlike the real getInstance.
            instance = new FirebaseRemoteConfig(currentApplication());
        }
        return instance;
    }

    /** The process' application, which the real library takes from its own start-up provider. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FirebaseRemoteConfig: no application", e);
        }
    }

    /** Reads a defaults resource: {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...}. */
    public void setDefaults(int resourceId) {
        Map<String, Object> values = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlResourceParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && value != null) {
                        values.put(key, value);
                    }
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlResourceParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("FirebaseRemoteConfig: bad defaults resource " + resourceId, e);
        } finally {
            parser.close();
        }
        setDefaults(values, DEFAULT_NAMESPACE);
    }

    public synchronized void setDefaults(Map<String, Object> values, String namespace) {
        Map<String, String> map = new HashMap<>();
        if (values != null) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                map.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
        defaults.put(namespace, map);
    }

    public String getString(String key) {
        return getString(key, DEFAULT_NAMESPACE);
    }

    public synchronized String getString(String key, String namespace) {
        Map<String, String> map = defaults.get(namespace);
        // Only the defaults are read. The real library returns an activated fetched value first
        // and falls back to the default only when there is none.
        String value = map != null ? map.get(key) : null;
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }

    public Task<Void> fetch() {
        // This always completes with a failure, whereas the real fetch requests values from the
        // Remote Config backend.
        return new CompletedTask<>(null, new IOException("No remote config server to fetch from"));
    }

    /** Nothing was ever fetched, so there is nothing to activate. */
    public boolean activateFetched() {
        return false;
    }
}
