/*
 * Pairs an IP address with its ISO code, as getGeoLocation returns.
 */
package com.nordanix.plugins.gluanalytics;

public class GeoLocation {
    public final String ipAddress;
    public final String isoCode;

    public GeoLocation(String ipAddress, String isoCode) {
        this.ipAddress = ipAddress;
        this.isoCode = isoCode;
    }
}
