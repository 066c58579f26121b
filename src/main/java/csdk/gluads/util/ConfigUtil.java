/*
 * Typed readers for nested configuration maps, addressed by dot-separated paths: "ads.timeout"
 * means map.get("ads").get("timeout"). Each getter resolves the raw value with getObject and
 * returns its default when that value is null. Otherwise it converts the value, and a present
 * value of an unsupported type throws IllegalArgumentException instead of falling back to the
 * default.
 */
package csdk.gluads.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class ConfigUtil {
    public static boolean getBoolean(@Nullable Object map, @NonNull String key) {
        return getBoolean(map, key, false);
    }

    /**
     * Accepts a Boolean or exactly the strings "true" and "false", case-sensitive; "TRUE" or "1"
     * throws IllegalArgumentException.
     */
    public static boolean getBoolean(@Nullable Object map, @NonNull String key, boolean defaultValue) {
        Object found = getObject(map, key, null);
        if (found == null) {
            return defaultValue;
        } else if (found instanceof Boolean) {
            return (Boolean) found;
        } else if (found instanceof String) {
            String str = (String) found;
            if (TextUtils.equals(str, "true")) {
                return true;
            } else if (TextUtils.equals(str, "false")) {
                return false;
            } else {
                throw new IllegalArgumentException("Can't convert string to boolean value: " + str + ".");
            }
        } else {
            throw new IllegalArgumentException("Unsupported type for boolean value: " + found.getClass());
        }
    }

    public static int getInteger(@Nullable Object map, @NonNull String key) {
        return getInteger(map, key, 0);
    }

    /**
     * Numbers are narrowed with intValue, so 3.9 gives 3 and the long 4294967297 gives 1. Strings
     * go through Integer.parseInt, so "3.9" throws NumberFormatException.
     */
    public static int getInteger(@Nullable Object map, @NonNull String key, int defaultValue) {
        Object found = getObject(map, key, null);
        if (found == null) {
            return defaultValue;
        } else if (found instanceof Number) {
            return ((Number) found).intValue();
        } else if (found instanceof String) {
            return Integer.parseInt((String) found);
        } else {
            throw new IllegalArgumentException("Unsupported type for int value: " + found.getClass());
        }
    }

    public static long getLong(@Nullable Object map, @NonNull String key) {
        return getLong(map, key, 0);
    }

    /**
     * Same rules as getInteger at long width: numbers go through longValue, so 2.5 gives 2, and
     * strings through Long.parseLong.
     */
    public static long getLong(@Nullable Object map, @NonNull String key, long defaultValue) {
        Object found = getObject(map, key, null);
        if (found == null) {
            return defaultValue;
        } else if (found instanceof Number) {
            return ((Number) found).longValue();
        } else if (found instanceof String) {
            return Long.parseLong((String) found);
        } else {
            throw new IllegalArgumentException("Unsupported type for long value: " + found.getClass());
        }
    }

    public static double getDouble(@Nullable Object map, @NonNull String key) {
        return getDouble(map, key, 0.0);
    }

    /**
     * Strings are parsed with Double.parseDouble, so "1e3" gives 1000.0; text it cannot parse
     * throws NumberFormatException.
     */
    public static double getDouble(@Nullable Object map, @NonNull String key, double defaultValue) {
        Object found = getObject(map, key, null);
        if (found == null) {
            return defaultValue;
        } else if (found instanceof Number) {
            return ((Number) found).doubleValue();
        } else if (found instanceof String) {
            return Double.parseDouble((String) found);
        } else {
            throw new IllegalArgumentException("Unsupported type for double value: " + found.getClass());
        }
    }

    @Nullable
    public static String getString(@Nullable Object map, @NonNull String key) {
        return getString(map, key, null);
    }

    @Nullable
    public static String getString(@Nullable Object map, @NonNull String key, @Nullable String defaultValue) {
        Object found = getObject(map, key, null);
        if (found == null) {
            return defaultValue;
        } else if (found instanceof String) {
            return (String) found;
        } else if (found instanceof Number) {
            return found.toString();
        } else if (found instanceof Boolean) {
            return found.toString();
        } else {
            throw new IllegalArgumentException("Unsupported type for string value: " + found.getClass());
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(@Nullable Object map, @NonNull String key) {
        return getMap(map, key, null);
    }

    /**
     * Returns the stored Map itself after an unchecked cast, so edits to it change the
     * configuration; its key and value types are not checked.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(@Nullable Object map, @NonNull String key, @Nullable Map<String, Object> defaultValue) {
        Object found = getObject(map, key, null);
        if (found == null) {
            return defaultValue;
        } else if (found instanceof Map) {
            return (Map<String, Object>) found;
        } else {
            throw new IllegalArgumentException("Unsupported type for map value: " + found.getClass());
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getList(@Nullable Object map, @NonNull String key) {
        return getList(map, key, null);
    }

    /**
     * Like getMap, returns the stored List as it is, with element types unchecked.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static List<Object> getList(@Nullable Object map, @NonNull String key, @Nullable List<Object> defaultValue) {
        Object found = getObject(map, key, null);
        if (found == null) {
            return defaultValue;
        } else if (found instanceof List) {
            return (List<Object>) found;
        } else {
            throw new IllegalArgumentException("Unsupported type for list value: " + found.getClass());
        }
    }

    public static Object getObject(@Nullable Object map, @NonNull String key) {
        return getObject(map, key, null);
    }

    /**
     * Walks one path segment per map level. The default is returned only when the root or a parent
     * is null before a segment is read; a missing last segment yields null. Example with
     * {a={b=1}}: "a.b" gives 1, "a.c" gives null and "x.y" gives defaultValue. Each non-null
     * intermediate value must be a Map, or the cast throws ClassCastException.
     */
    @Nullable
    public static Object getObject(@Nullable Object map, @NonNull String key, @Nullable Object defaultValue) {
        Object current = map;
        for (String name : splitPath(key)) {
            if (current != null) {
                current = ((Map<String, Object>) current).get(name);
            } else /* current == null */ {
                return defaultValue;
            }
        }

        return current;
    }

    /**
     * Splits on literal dots, which the regex escapes. String.split drops trailing empty segments,
     * so "a.b." is the path a, b.
     */
    @NonNull
    private static String[] splitPath(@NonNull String key) {
        return key.split("\\.");
    }
}
