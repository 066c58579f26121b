package com.nordanix.plugins.gluanalytics.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Utility class for working with {@link Map} and {@link List} objects.
 */
public class CollectionUtil {
    
    /**
     * Parse the string as a JSON object.
     * @param json The string. Must be a valid JSON object.
     * @return A map
     * @throws JSONException 
     */
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        // JsonReader exists from API 11 on, so older devices fall back to org.json parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return Api11.parseJsonObject(json);
        } else {
            return Api1.parseJsonObject(json);
        }
    }
    
    /**
     * Write a key-value to a JSONStringer if the value is not <tt>null</tt> or empty.
     * @param s The JSON stringer.
     * @param key The key.
     * @param value The value.
     * @throws JSONException 
     */
    public static void putIfNotEmpty(JSONStringer s, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            s.key(key).value(value);
        }
    }
    
    /**
     * Write a key-value to a JSONStringer if the value is non-null.
     * @param s The JSON stringer.
     * @param key The key.
     * @param value The value.
     * @throws JSONException 
     */
    public static void putIfNotNull(JSONStringer s, String key, Object value) throws JSONException {
        if (value != null) {
            s.key(key);
            addValue(s, value);
        }
    }
    
    /**
     * Put the value in the map if <tt>cond</tt> is <tt>true</tt>
     * @param map The map to add to.
     * @param cond The condition.
     * @param key The key.
     * @param value The value.
     */
    public static void putIf(Map<String, Object> map, boolean cond, String key, Object value) {
        if (cond) {
            map.put(key, value);
        }
    }
    
    /**
     * Put the value in the map if it is not <tt>null</tt> or empty.
     * @param map The map to add to.
     * @param key The key.
     * @param value The value.
     */
    public static void putIfNotEmpty(Map<String, ? super String> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * Put the value in the map if it is not <tt>null</tt>.
     * @param map The map to add to.
     * @param key The key.
     * @param value The value.
     */
    public static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
    
    /**
     * Add all entries from <tt>b</tt> to <tt>a</tt>, if <tt>b</tt> is not <tt>null</tt>. 
     * @param a The map to which to add.
     * @param b The map to add.
     */
    public static void putAll(Map<String, Object> a, Map<String, ?> b) {
        if (b != null) {
            a.putAll(b);
        }
    }
    
    /**
     * Add all entries from <tt>map</tt> to <tt>stringer</tt>.
     * @param stringer The stringer.
     * @param map The map.
     * @throws JSONException 
     */
    public static void putAll(JSONStringer stringer, Map<String, ?> map) throws JSONException {
        final Set<? extends Map.Entry<String, ?>> entries = map.entrySet();
        for (final Map.Entry<String, ?> entry : entries) {
            stringer.key(entry.getKey());
            addValue(stringer, entry.getValue());
        }
    }
    
    /**
     * Add all values from <tt>collection</tt> to <tt>array</tt>.
     * @param array The array.
     * @param collection The collection.
     * @throws JSONException 
     */
    public static void addAll(JSONStringer array, Collection<?> collection) throws JSONException {
        for (Object value : collection) {
            addValue(array, value);
        }
    }

    /**
     * Add an object value to a builder.
     * @param builder The builder.
     * @param value The value. Could be a {@link Map}, a {@link List} or any other value accepted by the stringer.
     * @throws JSONException 
     */
    @SuppressWarnings("unchecked")
    public static void addValue(JSONStringer builder, Object value) throws JSONException {
        
        // Only List values become arrays, not other Collections. Map keys must be Strings, because
        // putAll hands each key to the stringer as a String.
        if (value instanceof Map<?, ?>) {
            
            builder.object();
            putAll(builder, (Map<String, ?>)value);
            builder.endObject();
            
        } else if (value instanceof List<?>) {
            
            builder.array();
            addAll(builder, (Collection<Object>)value);
            builder.endArray();
            
        } else {
            builder.value(value);
        }
    }

    /** 
     * Write a sanitized array to JSON.
     * @param builder The JSON builder.
     * @param array The array.
     * @throws JSONException
     */
    public static void writeSanitizedList(JSONStringer builder, List<?> array) throws JSONException {
        
        // List items are never filtered: nulls and empty values are written as they are. Only map
        // entries get filtered.
        builder.array();
        
        for (Object item : array) {
            
            if (item instanceof Map<?, ?>) {
                writeSanitizedMap(builder, (Map<String, ?>)item);
            } else if (item instanceof List<?>) {
                writeSanitizedList(builder, (List<?>)item);
            } else {
                writeSanitizedValue(builder, item);
            }
        }
        
        builder.endArray();
    }
    
    /** 
     * Write a sanitized object to JSON.
     * @param builder The JSON builder.
     * @param map The map.
     * @throws JSONException
     */
    public static void writeSanitizedMap(JSONStringer builder, Map<String, ?> map) throws JSONException {
        
        builder.object();
        
        final Set<? extends Map.Entry<String, ?>> entrySet = map.entrySet();
        
        // Leaves out any entry, key included, whose value is null, an empty string, an empty list,
        // or a map that isEmpty treats as empty. For example {"a": "", "b": {"c": null}, "d":
        // true} is written as {"d":1}.
        for (Map.Entry<String, ?> entry : entrySet) {
            
            final Object value = entry.getValue();
            
            if (value == null) {
                // ignore
            }
            
            // empty strings are skipped
            else if (value instanceof String) {
                
                final String str = ((String)value);
                if (str.length() > 0) {
                    builder.key(entry.getKey()).value(str);
                }
            }
            
            else if (value instanceof Map<?, ?>) {
                
                final Map<String, ?> subMap = ((Map<String, ?>)value);
                
                if (!isEmpty(subMap)) {
                    builder.key(entry.getKey());
                    writeSanitizedMap(builder, subMap);
                }
            }
            
            else if (value instanceof List<?>) {
                
                final List<?> list = ((List<?>)value);
                
                // Lists are tested only for size, so [null] or [""] is still written.
                if (!isEmpty(list)) {
                    builder.key(entry.getKey());
                    writeSanitizedList(builder, list);
                }
            }
            else {
                
                builder.key(entry.getKey());
                writeSanitizedValue(builder, value);
            }
        }
        
        builder.endObject();
    }
    
    /**
     * Check if a list has no elements.
     * @param list The list.
     * @return <tt>true</tt> if the list is empty, <tt>false</tt> otherwise.
     */
    public static boolean isEmpty(List<?> list) {
        // Counts elements only. Unlike the map check, it does not look at whether nested values
        // are empty.
        return list.isEmpty();
    }
    
    /**
     * Check if a map is empty. A map is empty if it has no values, or all of its values are <tt>null</tt>, empty
     * strings, empty lists or maps that are themselves empty.
     * @param map The map.
     * @return <tt>true</tt> if the map is empty, <tt>false</tt> otherwise.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        
        // Emptiness is checked recursively. For example {"a": null, "b": {"c": ""}, "d": []} is
        // empty, while any number or boolean anywhere makes the map non-empty.
        if (map.isEmpty()) {
            return true;
        }
        
        final Collection<?> values = map.values();
        
        for (Object value : values) {

            if (value == null) {
                
                // null is an empty value, move on
            }
            else if (value instanceof Map<?, ?>) {
                
                @SuppressWarnings("unchecked")
                final boolean empty = isEmpty((Map<String, ?>)value);
                if (!empty) {
                    return false;
                }
            }
            else if (value instanceof List<?>) {
                
                final boolean empty = isEmpty((List<?>)value);
                if (!empty) {
                    return false;
                }
            }
            else if (value instanceof String) {
                
                if (((String)value).length() > 0) {
                    return false;
                }
            }
            else {
                // Numbers, booleans and every other type count as content.
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Convert the bundle to a mutable map that has only simple Java types (i.e. valid JSON values).
     */
    public static Map<String, Object> toMap(Bundle bundle) {
        // A Bundle always converts to a map, so this cast holds.
        return (Map<String, Object>)toSimpleJavaTypes(bundle);
    }
    
    /**
     * Convert a JSONObject to a mutable map that has only simple Java types (i.e. valid JSON values).
     */
    public static Map<String, Object> toMap(JSONObject object) {
        // A JSONObject always converts to a map, so this cast holds.
        return (Map<String, Object>)toSimpleJavaTypes(object);
    }
    
    /**
     * Create a map. The returned map is mutable.
     * 
     * @return A mutable map
     */
    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }
    
    /**
     * As {@link #createMap()}, but with alternating keys and values.
     * 
     * @return A mutable map
     */
    public static <K, V> Map<K, V> createMap(Object... mapValues) {
        Map<K, V> map = createMap();
        // mapValues must alternate key, value, key, value. An odd count makes the second i++ read
        // past the end and throw ArrayIndexOutOfBoundsException. A repeated key keeps its last
        // value.
        for (int i = 0, l = mapValues.length; i < l;) {
            map.put((K)mapValues[i++], (V)mapValues[i++]);
        }
        return map;
    }
    
    /**
     * Create a shallow clone of a map.
     * @param src The map to clone.
     * @return The cloned map.
     */
    public static <K, V> Map<K, V> shallowClone(Map<K, V> src) {
        // A null src gives an empty map, not null. Nested values are shared with src, not copied.
        Map<K, V> dest = createMap();
        if (src != null) {
            dest.putAll(src);
        }
        return dest;
    }
    
    /**
     * Copy a value and its children to converted values by visiting all nodes. Nodes that are of a simple Java type are
     * copied. Other nodes that are bundles, JSON objects, JSON arrays, arrays or iterables have their children copied.
     * Any other type is rejected.
     * 
     * @param src The source node.
     * @return An object that contains only simple Java type values, maps, and lists.
     * @throws IllegalArgumentException if a node has an unsupported type.
     */
    private static Object toSimpleJavaTypes(Object src) {
        
        // Null
        if (src == null) {
            return src;
        }
        
        // Simple types
        if ((src instanceof String) || (src instanceof Number) || (src instanceof Boolean)) {
            return src;
        }
        
        // Character types
        if ((src instanceof CharSequence) || (src instanceof Character)) {
            return src.toString();
        }
        
        // Iterables
        if (src instanceof Iterable<?>) {
            
            List<Object> values = new ArrayList<Object>();
            
            for (Object child : ((Iterable<?>)src)) {
                values.add(toSimpleJavaTypes(child));
            }
            return values;
        }
        
        // This covers primitive arrays too. Array.get boxes each element, so int[]{1, 2} becomes a
        // list of Integer 1 and 2.
        if (src.getClass().isArray()) {
            
            List<Object> values = new ArrayList<Object>();
            
            for (int i = 0, l = Array.getLength(src); i < l; i++) {
                values.add(toSimpleJavaTypes(Array.get(src, i)));
            }
            return values;
        }
        
        // Android Bundle
        if (src instanceof Bundle) {
            
            Map<String, Object> values = createMap();
            
            Bundle bundle = (Bundle)src;
            for (String key : bundle.keySet()) {
                // Each value is converted recursively, so a nested Bundle becomes a nested map.
                values.put(key, toSimpleJavaTypes(bundle.get(key)));
            }
            return values;
        }
        
        // JSONArray
        if (src instanceof JSONArray) {
            
            List<Object> values = new ArrayList<Object>();
            
            JSONArray array = (JSONArray)src;
            for (int i = 0, l = array.length(); i < l; i++) {
                // opt returns JSONObject.NULL for JSON null entries. The check below turns that
                // into null.
                values.add(toSimpleJavaTypes(array.opt(i)));
            }
            return values;
        }
        
        // JSONObject
        if (src instanceof JSONObject) {
            
            Map<String, Object> values = createMap();
            
            JSONObject object = (JSONObject)src;
            for (Iterator<?> it = object.keys(); it.hasNext();) {
                String key = (String)it.next();
                Object value = object.opt(key);
                
                // Copy value
                values.put(key, toSimpleJavaTypes(value));
            }
            return values;
        }
        
        // JSONObject.NULL isn't covered by the null case.
        if (src == JSONObject.NULL) {
            return null;
        }
        
        // Any other type, such as a Date, aborts the whole conversion with
        // IllegalArgumentException.
        throw new IllegalArgumentException(String.format("Unsupported type %s", src.getClass()));
    }
    
    /**
     * Writes a single sanitized value to JSON. Booleans are written as 1 or 0.
     * @param builder The JSON builder.
     * @param node The value.
     * @throws JSONException
     */
    private static void writeSanitizedValue(JSONStringer builder, Object node) throws JSONException {
        
        if (node instanceof Boolean) {
            // true is written as 1 and false as 0.
            builder.value(((Boolean)node) ? 1 : 0);
        }
        else {
            builder.value(node);
        }
    }
    
    public static class Api1 {
        
        /**
         * Parse a JSON object into a map.
         */
        public static Map<String, Object> parseJsonObject(String json) throws JSONException {
            return toMap(new JSONObject(json));
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class Api11 {
        
        /**
         * Parse a JSON object into a map.
         */
        public static Map<String, Object> parseJsonObject(String json) throws JSONException {
            
            try {
                final JsonReader jsonReader = new JsonReader(new StringReader(json));
                // Lenient mode also accepts non-strict syntax, such as unquoted names or
                // single-quoted strings.
                jsonReader.setLenient(true);
                return parseJsonObject(jsonReader);
            } catch (IOException e) {
                // This method does not declare IOException, so it is handed to Common.propagate.
                throw Common.propagate(e);
            }
        }
        
        /**
         * Parse a JSON value into a Java object.
         * @param jr The JSON reader.
         * @return The object.
         * @throws JSONException
         * @throws IOException
         */
        public static Object parseJsonValue(JsonReader jr) throws JSONException, IOException {
            
            final JsonToken token = jr.peek();
            
            if (token == JsonToken.BEGIN_OBJECT) {
                return parseJsonObject(jr);
            } else if (token == JsonToken.BEGIN_ARRAY) {
                return parseJsonArray(jr);
            } else if (token == JsonToken.BOOLEAN) {
                return jr.nextBoolean();
            } else if (token == JsonToken.NULL) {
                jr.nextNull();
                return null;
            } else if (token == JsonToken.NUMBER) {
                
                // Numbers are read as text so the type can be chosen from their form. "3" and "-7"
                // become Long, while "3.0" and "1e3" become Double. An integer outside long range,
                // such as 9223372036854775808, throws NumberFormatException.
                final String value = jr.nextString();
                
                if (value.contains(".") || value.contains("e") || value.contains("E")) {
                    return Double.parseDouble(value);
                } else {
                    return Long.parseLong(value);
                }
            } else if (token == JsonToken.STRING) {
                return jr.nextString();
            } else {
                throw new JSONException("Unexpected token " + token);
            }
        }
        
        /**
         * Parse a JSON object into a Java map.
         * @param jr The JSON reader.
         * @return A map
         * @throws JSONException
         * @throws IOException
         */
        public static Map<String, Object> parseJsonObject(JsonReader jr) throws JSONException, IOException {
            
            final Map<String, Object> map = createMap();
            JsonToken token;
            
            jr.beginObject();
            
            // Only names may appear before the closing brace. A duplicate name keeps the last
            // value read.
            while (((token = jr.peek()) != JsonToken.END_OBJECT)) {
                
                if (token == JsonToken.NAME) {
                    
                    final String name = jr.nextName();
                    final Object value = parseJsonValue(jr);
                    
                    map.put(name, value);
                } else {
                    throw new JSONException("Expected } or name but found " + token);
                }
            }
            
            jr.endObject();
            
            return map;
        }
        
        /**
         * Parse a JSON array into a Java list.
         * @param jr The JSON reader.
         * @return A List
         * @throws JSONException
         * @throws IOException
         */
        public static List<Object> parseJsonArray(JsonReader jr) throws JSONException, IOException {
            
            final List<Object> list = new ArrayList<Object>();
            
            jr.beginArray();
            
            // An empty array gives an empty list.
            while (jr.peek() != JsonToken.END_ARRAY) {
                
                list.add(parseJsonValue(jr));
            }
            
            jr.endArray();
            
            return list;
        }
    }
}
