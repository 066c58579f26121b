// Stand-in for Facebook Audience Network's settings: the test devices.
package com.facebook.ads;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AdSettings {
    private static final Set<String> sTestDevices = new CopyOnWriteArraySet<>();

    public static void addTestDevice(String deviceIdHash) {
        sTestDevices.add(deviceIdHash);
    }

    public static void clearTestDevices() {
        sTestDevices.clear();
    }
}
