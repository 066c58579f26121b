// Stand-in for AdColony's SDK entry point: set-up with app id and zones, and the app options last set.
package com.adcolony.sdk;

import android.app.Activity;

public class AdColony {
    /** What AdColony was configured with, for tests. */
    public static volatile String appId;

    private static volatile AdColonyAppOptions sAppOptions = new AdColonyAppOptions();

    public static boolean configure(Activity activity, AdColonyAppOptions options, String id, String... zones) {
        if (id == null || zones == null || zones.length == 0) {
            return false;
        }
        appId = id;
        if (options != null) {
            sAppOptions = options;
        }
        return true;
    }

    public static boolean setAppOptions(AdColonyAppOptions options) {
        if (options == null) {
            return false;
        }
        sAppOptions = options;
        return true;
    }

    public static AdColonyAppOptions getAppOptions() {
        return sAppOptions;
    }

    public static String getSDKVersion() {
        return "4.1.4";
    }
}
