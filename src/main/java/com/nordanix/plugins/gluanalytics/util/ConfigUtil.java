package com.nordanix.plugins.gluanalytics.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * Reads typed values from nested config maps by dot-separated path. In the typed getters, a value
 * of the wrong type throws IllegalArgumentException instead of falling back to the default.
 */
public class ConfigUtil {

    /**
     * Get a Boolean from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @param defaultValue The value to return if value does not exist.
     * @return A value
     */
    public static Boolean getNullableBoolean(@Nullable Object map, @NonNull String path, Boolean defaultValue) {
        // Accepts only Boolean values or the exact strings "true" and "false". "TRUE", "1" or a
        // number throws IllegalArgumentException. A missing value returns defaultValue, which may
        // be null.
        final Object value = getObject(map, path, null);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            final String sValue = ((String) value);
            if (TextUtils.equals(sValue, "true")) {
                return true;
            } else if (TextUtils.equals(sValue, "false")) {
                return false;
            } else {
                throw new IllegalArgumentException("Can't convert string to boolean value: " + sValue + ".");
            }
        }
        else {
            throw new IllegalArgumentException("Unsupported type for boolean value: " + String.valueOf(value.getClass()));
        }
    }

    /**
     * Get a Boolean from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @return A value
     */
    public static boolean getBoolean(@Nullable Object map, @NonNull String path) {
        return getBoolean(map, path, false);
    }

    /**
     * Get a Boolean from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @param def The default value in case value does not exist.
     * @return A value
     */
    public static boolean getBoolean(@Nullable Object map, @NonNull String path, boolean def) {
        // Follows the same conversion rules as getNullableBoolean, but with a primitive default.
        final Object value = getObject(map, path, null);
        if (value == null) {
            return def;
        }
        if (value instanceof Boolean) {
            return (Boolean)value;
        } else if (value instanceof String) {
            final String sValue = ((String)value);
            if (TextUtils.equals(sValue, "true")) {
                return true;
            } else if (TextUtils.equals(sValue, "false")) {
                return false;
            } else {
                throw new IllegalArgumentException("Can't convert string to boolean value: " + sValue + ".");
            }
        }
        else {
            throw new IllegalArgumentException("Unsupported type for boolean value: " + String.valueOf(value.getClass()));
        }
    }
    
    /**
     * Get a long from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @param defaultValue The value to return if value does not exist.
     * @return A value
     */
    public static Long getNullableLong(@Nullable Object map, @NonNull String path, Long defaultValue) {
        final Object value = getObject(map, path, null);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            // Numbers are truncated toward zero, so 2.9 gives 2. Strings must be integer text, so
            // "2.9" throws NumberFormatException.
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            return Long.parseLong((String) value);
        }
        else {
            throw new IllegalArgumentException("Unsupported type for long value: " + String.valueOf(value.getClass()));
        }
    }

    /**
     * Get a long from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @return A value
     */
    public static long getLong(@Nullable Object map, @NonNull String path) {
        return getLong(map, path, 0);
    }

    /**
     * Get a long from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @param def The default value in case value does not exist.
     * @return A value
     */
    public static long getLong(@Nullable Object map, @NonNull String path, long def) {
        final Object value = getObject(map, path, null);
        if (value == null) {
            return def;
        }
        if (value instanceof Number) {
            // Follows the same conversion as getNullableLong: 2.9 gives 2, and "2.9" throws
            // NumberFormatException.
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            return Long.parseLong((String) value);
        }
        else {
            throw new IllegalArgumentException("Unsupported type for long value: " + String.valueOf(value.getClass()));
        }
    }

    /**
     * Get a double from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @return A value
     */
    public static double getDouble(@Nullable Object map, @NonNull String path) {
        return getDouble(map, path, 0.0);
    }

    /**
     * Get a double from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @param def The default value in case value does not exist.
     * @return A value
     */
    public static double getDouble(@Nullable Object map, @NonNull String path, double def) {
        final Object value = getObject(map, path, null);
        if (value == null) {
            return def;
        }
        if(value instanceof Number) {
            return ((Number)value).doubleValue();
        }
        else if(value instanceof String) {
            // Goes through Double.parseDouble, so "1e3" gives 1000.0. Text that does not parse
            // throws NumberFormatException.
            return Double.parseDouble((String)value);
        }
        else {
            throw new IllegalArgumentException("Unsupported type for double value: " + String.valueOf(value.getClass()));
        }
    }

    /**
     * Get a string from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @return A value
     */
    @Nullable
    public static String getString(@Nullable Object map, @NonNull String path) {
        return getString(map, path, null);
    }

    /**
     * Get a string from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @param def The default value in case value does not exist.
     * @return A value
     */
    @Nullable
    public static String getString(@Nullable Object map, @NonNull String path, @Nullable String def) {
        final Object value = getObject(map, path, null);
        if (value == null) {
            return def;
        }
        if (value instanceof String) {
            return (String)value;
        }
        else if (value instanceof Number || value instanceof Boolean) {
            // Numbers and booleans are rendered with toString, so Long 5 gives "5", Double 5.0
            // gives "5.0" and true gives "true".
            return value.toString();
        }
        else {
            throw new IllegalArgumentException("Unsupported type for string value: " + String.valueOf(value.getClass()));
        }
    }
    
    /**
     * Get a map from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @return A value
     */
    @Nullable
    public static <V> Map<String, V> getMap(@Nullable Object map, @NonNull String path) {
        return (Map<String, V>) (Map<String, ?>) getMap(map, path, null);
    }

    /**
     * Get a map from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @param def The default value in case value does not exist.
     * @return A value
     */
    @Nullable
    public static Map<String, Object> getMap(@Nullable Object map, @NonNull String path, @Nullable Map<String, Object> def) {
        final Object value = getObject(map, path, null);
        if (value == null) {
            return def;
        }
        if (value instanceof Map<?, ?>) {
            // Returns the stored map itself, so changes to it write through to the config. Key and
            // value types are not checked by this cast.
            return (Map<String, Object>)value;
        }
        else {
            throw new IllegalArgumentException("Unsupported type for map value: " + String.valueOf(value.getClass()));
        }
    }
    
    /**
     * Get a list from a config map. 
     * @param map The map.
     * @param path The path to the value.
     * @return A value
     */
    public static List<Object> getList(@Nullable Object map, @NonNull String path) {
        return getList(map, path, null);
    }
    
    /**
     * Get a list from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @param def The default value in case value does not exist.
     * @return A value
     */
    @Nullable
    public static List<Object> getList(@Nullable Object map, @NonNull String path, @Nullable List<Object> def) {
        final Object value = getObject(map, path, null);
        if (value == null) {
            return def;
        }
        if (value instanceof List<?>) {
            // Returns the stored list itself, and its element types are not checked.
            return (List<Object>)value;
        }
        else {
            throw new IllegalArgumentException("Unsupported type for list value: " + String.valueOf(value.getClass()));
        }
    }
    
    /**
     * Get an arbitrary object from a config map.
     * @param map The map.
     * @param path The path to the value.
     * @return A value
     */
    public static Object getObject(@Nullable Object map, @NonNull String path) {
        return getObject(map, path, null);
    }
    
    /**
     * Get an arbitrary object from a config map.
     * @param map The map.
     * @param path The dot-separated path to the value.
     * @param def The default value in case value does not exist.
     * @return A value
     */
    @Nullable
    public static Object getObject(@Nullable Object map, @NonNull String path, @Nullable Object def) {
        
        Object current = map;
        
        if (current == null) {
            return def;
        }
        
        // "a.b.c" becomes ["a", "b", "c"], while a path without dots is a single lookup.
        final String[] pathElements = splitPath(path);
        
        for (final String element : pathElements) {
            
            if (current == null) {
                return def;
            }
            
            // Every value reached before the last element must be a Map. Any other type throws
            // ClassCastException here.
            current = ((Map<String, Object>)current).get(element);
        }
        
        return current;
    }
    
    // Splits a path on dots into its elements.
    @NonNull
    private static String[] splitPath(@NonNull String path) {
        // split takes a regex, so the dot is escaped. Trailing empty elements are dropped, so
        // "a.b." gives ["a", "b"].
        return path.split("\\.");
    }
}
