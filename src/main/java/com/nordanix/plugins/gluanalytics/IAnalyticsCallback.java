package com.nordanix.plugins.gluanalytics;

/**
 * What the analytics back-end reports to its host (the bus handler).
 */
public interface IAnalyticsCallback {
    void onInit(String analyticsDeviceID, String analyticsDeviceIDSource, String revenueID,
                String integratedSDKVersion);

    void onUpdateSessionId();

    void onDestroy();

    void onUserIdChanged(String userId, String revId);

    void recordAnalyticsRequest(String association, String field, String key, String type,
                                String value, String operation, String requestId);
}
