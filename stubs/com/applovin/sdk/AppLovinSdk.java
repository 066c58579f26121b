// Stand-in for AppLovin's SDK entry point: set-up and one SDK instance per SDK key.
package com.applovin.sdk;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppLovinSdk {
    public static final String VERSION = "9.14.6";

    private static final Map<String, AppLovinSdk> sInstances = new ConcurrentHashMap<>();

    private final AppLovinSdkSettings mSettings;

    private AppLovinSdk(AppLovinSdkSettings settings) {
        mSettings = settings;
    }

    /**
     * Empty here; AppLovin initializes its SDK in this call.
     */
    public static void initializeSdk(Context context) {
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = sInstances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk(settings != null ? settings : new AppLovinSdkSettings());
            sInstances.put(sdkKey, sdk);
        }
        return sdk;
    }

    public AppLovinSdkSettings getSettings() {
        return mSettings;
    }
}
