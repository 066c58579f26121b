package com.nordanix.plugins.ajavatools;

import android.content.SharedPreferences;

import com.nordanix.plugins.ajavatools.util.SharedPreferencesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Player state kept in the SharedPreferences passed in. Writes use apply(), so they show in memory
 * at once and reach disk asynchronously.
 */
public class PlayerInfo {
    private static final String SHAREDPREF_KEY_LTV = "lifetime-value-cents";
    private static final String SHAREDPREF_KEY_TUTORIAL_COMPLETE = "tutorial-complete";

    private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.PlayerInfo");
    private final int mVersionCode;
    private final SharedPreferences mPrefs;

    public PlayerInfo(SharedPreferences prefs, int versionCode) {
        mPrefs = prefs;
        mVersionCode = versionCode;
    }

    /**
     * Gets the lifetime value of this player, in cents.
     */
    public int getLifetimeValue() {
        // Stored as a long and narrowed to int. The setter stores an int, so values it wrote
        // round-trip unchanged.
        return (int) getPropertyLong(SHAREDPREF_KEY_LTV, 0L);
    }

    /**
     * Sets the lifetime value of this player, in cents.
     */
    public void setLifetimeValue(int cents) {
        mLog.trace("setLifetimeValue({})", cents);
        mPrefs.edit().putLong(SHAREDPREF_KEY_LTV, cents).apply();
    }

    /**
     * Retrieves the stored run count.
     */
    public int getRunCount() {
        // This class only reads the run counts; it never increments them.
        return (int) getPropertyLong("run-count", 0L);
    }

    /**
     * Retrieves the stored run count for this version.
     */
    public int getRunCountThisVersion() {
        // The key includes the version code, e.g. "run-count-42", so each app version starts
        // counting from 0.
        return (int) getPropertyLong("run-count-" + mVersionCode, 0L);
    }

    /**
     * Retrieves the timestamp of when the application was first installed.
     *
     * @return Long value of timestamp, or {@code 0} if unavailable.
     */
    public long getInstallTimestamp() {
        return getPropertyLong("install-timestamp", 0L);
    }

    /**
     * Gets the tutorial completed state of this player.
     */
    public boolean isTutorialCompleted() {
        // Returns false until a value has been stored.
        return mPrefs.getBoolean(SHAREDPREF_KEY_TUTORIAL_COMPLETE, false);
    }

    /**
     * Sets the tutorial completed state of this player.
     */
    public void setTutorialCompleted(boolean completed) {
        mLog.trace("setTutorialCompleted({})", completed);
        mPrefs.edit().putBoolean(SHAREDPREF_KEY_TUTORIAL_COMPLETE, completed).apply();
    }

    /**
     * Parses a property as a long value.
     *
     * @param name
     *         Property name.
     * @param defaultVal
     *         Value returned if property doesn't exist.
     * @return Long value.
     */
    public long getPropertyLong(String name, long defaultVal) {
        // Both property getters read the same preferences file as the typed getters above.
        return SharedPreferencesUtil.getPropertyLong(mPrefs, name, defaultVal);
    }

    /**
     * Parses a property as a string value.
     *
     * @param name
     *         Property name.
     * @param defaultVal
     *         Value returned if property doesn't exist.
     * @return String value.
     */
    public String getPropertyString(String name, String defaultVal) {
        return SharedPreferencesUtil.getPropertyString(mPrefs, name, defaultVal);
    }

}
