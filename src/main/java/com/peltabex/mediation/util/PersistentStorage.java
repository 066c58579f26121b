/*
 * Wraps a private SharedPreferences file and stores every value as a string. The int, long and
 * boolean setValue overloads convert to text, and getInt and getLong parse it back, returning the
 * caller's default when the key is missing or the text won't parse. The key constants name the
 * entries other classes share through this store, such as the GDPR state and the device
 * identifier.
 */
package com.peltabex.mediation.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Internal storage utility wrapper
 */
public class PersistentStorage
{
    private final SharedPreferences sharedPrefs;

    /**
     * Persistent storage keys
     */
    public static final String PLAY_NUMBER              = "playNumber";
    public static final String DEVICE_IDENTIFIER        = "deviceID";
    public static final String OPT_OUT                  = "optInStatus";
    public static final String USER_TRACKING            = "trackingEnabled";
    public static final String GDPR_STATE               = "gdprState";

    public static final String GCM_TOKEN_ON_SERVER      = "GCM_Token_On_Server";
    public static final String GCM_TOKEN_ON_SERVER_LIFESPAN= "GCM_Token_On_Server_Lifespan";
    public static final String GCM_TOKEN_ON_SERVER_EXPIRATION= "GCM_Token_On_Server_Expiration";
    public static final String GCM_BACKOFF_MS           = "GCM_Backoff";
    public static final String GCM_SENDER_ID            = "GCM_Sender_Id";
    public static final String GCM_OPEN_INTENT          = "GCM_Open_Intent";
    public static final String GCM_ICON_ID              = "GCM_Icon_Id";
    public static final String GCM_DRAWER_ICON_ID       = "GCM_Drawer_Icon_Id";
    public static final String GCM_TOKEN                = "GCM_Token";
    public static final String GCM_APP_VERSION          = "GCM_App_Version";
    public static final String GCM_RECORD_PENDING       = "GCM_Record_Pending";

    /**
     * Storage file name
     */
    private static String PREFS_FILE = "FuseSDK";

    /**
     * Constructor
     *
     * @param context used to open the shared preferences file
     */
    public PersistentStorage(@NonNull Context context)
    {
        // MODE_PRIVATE keeps the file readable only by this app; instances opened on the same file
        // name share one preferences object within the process.
        sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Fetch value by key
     *
     * @return String
     */
    public String getValue(String key)
    {
        String defaultValue = null;
        // A missing key gives null, which getInt and getLong turn into their defaults.
        return sharedPrefs.getString(key, defaultValue);
    }

    /**
     * Store a key/value pair
     */
    public void setValue(String key, String value)
    {
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // right after sees the new value but a crash before the write can lose it.
        sharedPrefs.edit().putString(key, value).apply();
    }

    /**
     * Store a key/value pair
     */
    public void setValue(String key, int value)
    {
        // Stored as decimal text, e.g. 7 becomes "7".
        setValue(key, String.valueOf(value));
    }

    /**
     * Store a key/value pair
     */
    public void setValue(String key, long value)
    {
        setValue(key, String.valueOf(value));
    }

    /**
     * Store a key/value pair
     */
    public void setValue(String key, boolean value)
    {
        // Booleans become the words true and false, which getInt and getLong cannot parse and
        // answer with their defaults.
        setValue(key, value ? "true" : "false");
    }

    /**
     * Fetch value by key as int
     *
     * @return int
     */
    public int getInt(String key, int defaultValue)
    {
        String value = getValue(key);
        int intValue;
        if (value == null) {
            intValue = defaultValue;
        }
        else {
            try {
                // Unparsable text falls back to the default, e.g. "abc", or "3000000000" written
                // through the long overload, which overflows int.
                intValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                intValue = defaultValue;
            }
        }
        return intValue;
    }

    /**
     * Fetch value by key as long
     *
     * @return long
     */
    public long getLong(String key, long defaultValue)
    {
        String value = getValue(key);
        long longValue;
        if (value == null) {
            longValue = defaultValue;
        }
        else {
            try {
                // Reads text from either the int or long overload, e.g. "42" gives 42L.
                longValue = Long.parseLong(value);
            } catch (NumberFormatException e) {
                longValue = defaultValue;
            }
        }
        return longValue;
    }
}
