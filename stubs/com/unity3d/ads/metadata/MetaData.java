// Stand-in for Unity Ads' metadata: values set under a key are read back as {"value": v} and are
// process-wide once committed.
package com.unity3d.ads.metadata;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaData {
    /** The committed values, for tests. */
    public static final Map<String, Object> committed = new ConcurrentHashMap<>();

    private final Map<String, Object> mValues = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        if (key == null || value == null) {
            return false;
        }
        mValues.put(key, value);
        return true;
    }

    public Object get(String key) {
        if (!mValues.containsKey(key)) {
            return null;
        }
        try {
            return new JSONObject().put("value", mValues.get(key));
        } catch (JSONException e) {
            return null;
        }
    }

    public void commit() {
        committed.putAll(mValues);
    }
}
