/*
 * parseJsonObject builds an org.json tree, then converts it recursively: toMap walks an object's
 * keys and toValue handles nested objects, arrays and the NULL sentinel. toJson goes the other way
 * through JSONObject.wrap.
 */
package csdk.gluads.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON text to plain Java values and back: objects become mutable maps (key order kept), arrays
 * lists, JSON null null. Output is compact, like org.json's.
 */
public class JsonUtil {
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        // Throws JSONException when the text is malformed or its top level is not an object.
        return toMap(new JSONObject(json));
    }

    public static String toJson(Object value) {
        Object wrapped = JSONObject.wrap(value);
        // Objects and arrays serialize themselves. Scalars need JSONStringer, which quotes
        // strings, so toJson("a") gives "\"a\"". Null is wrapped to JSONObject.NULL and comes out
        // as null.
        if (wrapped instanceof JSONObject || wrapped instanceof JSONArray) {
            return wrapped.toString();
        }
        try {
            return new JSONStringer().value(wrapped).toString();
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
