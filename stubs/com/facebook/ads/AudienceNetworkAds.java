// Stand-in for Facebook Audience Network's SDK set-up.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }

    /** The SDK runs no separate ads process here. */
    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}
