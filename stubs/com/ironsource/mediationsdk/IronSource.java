// Stand-in for IronSource's SDK entry point: demand-only set-up, consent and metadata, kept as set.
package com.ironsource.mediationsdk;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IronSource {
    /** What IronSource was given, for tests. */
    public static volatile String appKey;
    public static volatile Boolean consent;
    public static final Map<String, String> metaData = new ConcurrentHashMap<>();

    public enum AD_UNIT {
        INTERSTITIAL, REWARDED_VIDEO
    }

    public static void setConsent(boolean hasConsent) {
        consent = hasConsent;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setMediationType(String type) {
    }

    public static void initISDemandOnly(Activity activity, String key, AD_UNIT... adUnits) {
        appKey = key;
    }
}
