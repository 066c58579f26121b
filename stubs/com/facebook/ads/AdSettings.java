// Stand-in for Facebook Audience Network's settings: the test devices.
package com.facebook.ads;

public class AdSettings {
    public static void addTestDevice(String deviceIdHash) {
    }

    public static void clearTestDevices() {
    }
}
