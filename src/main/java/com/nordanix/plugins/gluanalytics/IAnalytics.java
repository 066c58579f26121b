/*
 * One analytics back-end: it gets init with the host callback, lifecycle notices, events, revenue
 * and player-state updates, and destroy. logEvent carries a whole-number value, while
 * internal_logEvent carries a BigDecimal amount.
 */
package com.nordanix.plugins.gluanalytics;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One analytics back-end; Analytics hands each call to every back-end.
 */
public interface IAnalytics {
    void init(IAnalyticsCallback callback);

    void destroy();

    void onResume();

    void onPause();

    void logEvent(String eventName, String value1, String value2, String value3, Long value,
                  Long location, Map<String, ?> properties);

    void internal_logCpuEvent(Map<String, ?> data);

    void internal_logEvent(String eventName, String value1, String value2, String value3,
                           BigDecimal bigVal, Long location, Map<String, ?> properties);

    /**
     * May return null; SharedPreferencesAnalytics always does.
     */
    GeoLocation getGeoLocation();

    void internal_updatePSValue(String userID, boolean isDeviceValue, String key,
                                String categoryName, String type, String value, String operator,
                                String requestID);

    void internal_setRevID(String revID, boolean synced);

    /**
     * Revenue arrives as a double in US dollars; SharedPreferencesAnalytics rounds it to cents.
     */
    void internal_trackRevenueInUsd(double revenueInUsd, String value1, String value2,
                                    String value3, Map<String, ?> properties);

    void setUserIdentifier(String userId);
}
