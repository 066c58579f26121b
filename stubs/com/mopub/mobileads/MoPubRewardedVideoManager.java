// Stand-in for the MoPub SDK's rewarded-video manager: keeps the mediation settings of the SDK set-up
// and finds them by class.
package com.mopub.mobileads;

import com.mopub.common.MediationSettings;

public class MoPubRewardedVideoManager {
    private static volatile MediationSettings[] sGlobalMediationSettings = new MediationSettings[0];

    public static void init(MediationSettings... mediationSettings) {
        sGlobalMediationSettings = mediationSettings.clone();
    }

    public static <T extends MediationSettings> T getGlobalMediationSettings(Class<T> clazz) {
        for (MediationSettings settings : sGlobalMediationSettings) {
            if (clazz.isInstance(settings)) {
                return clazz.cast(settings);
            }
        }
        return null;
    }
}
