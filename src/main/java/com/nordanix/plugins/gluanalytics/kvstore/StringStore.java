/*
 * Reads and writes named string values held by an external class, which it finds by name and calls
 * through reflection on every access. The public methods take only the Key enum, map it to a fixed
 * stored name and pass it on. init and destroy send reserved keys through the same set path. Any
 * failure to find or call the external class is logged or printed, so get returns null and set
 * does nothing.
 */
package com.nordanix.plugins.gluanalytics.kvstore;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class StringStore {

    private static final String gcsClassName = "csdk.glucentralservices.kvstore.StringStore";
    private static final String getMethodName = "get";
    private static final String setMethodName = "set";
    /**
     * This table maps each enum constant to the name the external store uses. A Key without an
     * entry is logged and rejected, not forwarded.
     */
    private static final Map<Key, String> keys = new HashMap<Key, String>() {{
        put(Key.ANALYTICS_ID, "AnalyticsID");
        put(Key.ANALYTICS_APP_NAME, "AnalyticsAppName");
        put(Key.ANALYTICS_ENV, "AnalyticsEnvironment");
        put(Key.REV_ID, "RevID");
        put(Key.SESSION_ID, "SessionID");
        put(Key.LOCATION_IP_ADDRESS, "LocationIPAddress");
        put(Key.LOCATION_ISO_CODE, "LocationISOCode");
    }};

    public static void init() {
        set("*init", "gluanalytics");
    }

    public static void destroy() {
        set("*destroy", "gluanalytics");
    }

    private static void log(String msg) {
        Log.d(StringStore.class.getSimpleName(), msg);
    }

    private static String get(String key) {
        try {
            // If the reflected method returns something other than a String, the cast fails, the
            // general catch handles it, and the method returns null.
            return (String)Class.forName(gcsClassName)
                    .getMethod(getMethodName, String.class)
                    .invoke(null, key);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            log("Can't find GCS");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void set(String key, String value) {
        try {
            Class.forName(gcsClassName)
                    .getMethod(setMethodName, String.class, String.class)
                    .invoke(null, key, value);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            log("Can't find GCS");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String get(Key key) {
        if (!keys.containsKey(key)) {
            log("Invalid Key: " + key);
            return null;
        }
        return get(keys.get(key));
    }

    public static String getOrDefault(Key key, String def) {
        String value = get(key);
        // An empty string counts as absent. For example, a stored "" with a default of "x" returns
        // "x".
        return value == null || value.isEmpty() ? def : value;
    }

    public static void set(Key key, String value) {
        if (!keys.containsKey(key)) {
            log("Invalid Key: " + key);
            return;
        }
        set(keys.get(key), value);
    }

    public enum Key {
        ANALYTICS_ID,
        ANALYTICS_APP_NAME,
        ANALYTICS_ENV,
        REV_ID,
        SESSION_ID,
        LOCATION_IP_ADDRESS,
        LOCATION_ISO_CODE
    }
}
