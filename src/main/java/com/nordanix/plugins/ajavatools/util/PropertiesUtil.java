/*
 * Turns the loose config map, such as InternalUtil.loadConfig's, into a map of strings or into
 * JSON text.
 */
package com.nordanix.plugins.ajavatools.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PropertiesUtil {
    /**
     * A new map of the config's values as strings; null values stay null.
     */
    public static Map<String, String> getProperties(Map<String, Object> config) {
        final Map<String, String> properties = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            final Object value = entry.getValue();
            // Each value becomes its toString, e.g. a Long 5 becomes "5"; the HashMap keeps no key
            // order.
            properties.put(entry.getKey(), value != null ? value.toString() : null);
        }
        return properties;
    }

    /**
     * Unlike getProperties, values keep their JSON types, e.g. a Long 5 stays the number 5 rather
     * than the string "5".
     */
    public static String configToJson(Map<String, Object> config) {
        return new JSONObject(config).toString();
    }
}
