/*
 * Back-end that only keeps counters in the given SharedPreferences. init raises both run counts
 * and stores the first-run time. internal_trackRevenueInUsd adds each amount to a running total in
 * cents. Every other IAnalytics call does nothing, and getGeoLocation returns null, so this
 * back-end only ever writes these four kinds of keys.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Keeps the player counters other plug-ins read from shared preferences: run counts (in all and
 * for this version code), the install time in seconds, and the lifetime value in cents.
 */
public class SharedPreferencesAnalytics implements IAnalytics {

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public SharedPreferencesAnalytics(Context context, SharedPreferences sharedPreferences) {
        mContext = context;
        mPrefs = sharedPreferences;
    }

    @Override
    public void init(IAnalyticsCallback callback) {
        // The key includes the version code, e.g. run-count-42, so each app update starts its own
        // count at 1 while run-count keeps growing across updates.
        final String runCountThisVersion = "run-count-" + Common.packageVersionCode(mContext);
        final SharedPreferences.Editor edit = mPrefs.edit()
                .putLong("run-count", mPrefs.getLong("run-count", 0) + 1)
                .putLong(runCountThisVersion, mPrefs.getLong(runCountThisVersion, 0) + 1);
        // Only written when the key is absent, so the first init fixes it as seconds since the
        // epoch and later runs keep it.
        if (!mPrefs.contains("install-timestamp")) {
            edit.putLong("install-timestamp", System.currentTimeMillis() / 1000);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read through mPrefs right after sees the new counts.
        edit.apply();
    }

    @Override
    public synchronized void internal_trackRevenueInUsd(double revenueInUsd, String value1,
            String value2, String value3, Map<String, ?> properties) {
        // synchronized keeps two calls on this instance from reading the same old total and losing
        // one addition. Example: a total of 150 plus revenueInUsd 0.99 gives 150 + 99 = 249.
        mPrefs.edit().putLong("lifetime-value-cents", mPrefs.getLong("lifetime-value-cents", 0)
                + Conversion.usdToCents(revenueInUsd)).apply();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void logEvent(String eventName, String value1, String value2, String value3, Long value,
                         Long location, Map<String, ?> properties) {
    }

    @Override
    public void internal_logCpuEvent(Map<String, ?> data) {
    }

    @Override
    public void internal_logEvent(String eventName, String value1, String value2, String value3,
                                  BigDecimal bigVal, Long location, Map<String, ?> properties) {
    }

    @Override
    public GeoLocation getGeoLocation() {
        return null;
    }

    @Override
    public void internal_updatePSValue(String userID, boolean isDeviceValue, String key,
            String categoryName, String type, String value, String operator, String requestID) {
    }

    @Override
    public void internal_setRevID(String revID, boolean synced) {
    }

    @Override
    public void setUserIdentifier(String userId) {
    }
}
