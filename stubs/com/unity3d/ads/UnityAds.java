// Stand-in for Unity Ads' SDK entry point: set-up with the game id.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    public static String getVersion() {
        return "3.4.8";
    }

    public static void initialize(Activity activity, String gameId, boolean testMode, boolean enablePerPlacementLoad) {
    }
}
