/*
 * Supplies the app name, environment, and device, revenue and session identifiers for analytics.
 */
package com.nordanix.plugins.gluanalytics;

public interface IAnalyticsParametersGetter {
    String getAnalyticsApplicationName();

    String getAnalyticsDeviceIdentifier();

    String getAnalyticsEnvironment();

    String getRevenueIdentifier();

    String getSessionIdentifier();
}
