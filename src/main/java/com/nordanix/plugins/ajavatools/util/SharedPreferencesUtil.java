package com.nordanix.plugins.ajavatools.util;

import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    /**
     * A value stored as a number, or as a string that parses as a long; def otherwise.
     */
    public static long getPropertyLong(SharedPreferences prefs, String name, long def) {
        final Object value = prefs.getAll().get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static String getPropertyString(SharedPreferences prefs, String name, String def) {
        final Object value = prefs.getAll().get(name);
        return value != null ? value.toString() : def;
    }
}
