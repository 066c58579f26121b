// Stand-in for Google Mobile Ads (AdMob) SDK set-up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
