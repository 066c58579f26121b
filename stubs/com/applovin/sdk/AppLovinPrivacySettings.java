// Stand-in for AppLovin's privacy settings (GDPR consent, CCPA do-not-sell), kept as set.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    /**
     * Consent and do-not-sell live only in these static fields, so they reset with the process and
     * the context argument is ignored.
     */
    private static volatile boolean sHasUserConsent;
    private static volatile boolean sDoNotSell;

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        sHasUserConsent = hasUserConsent;
    }

    public static boolean hasUserConsent(Context context) {
        return sHasUserConsent;
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        sDoNotSell = doNotSell;
    }

    public static boolean isDoNotSell(Context context) {
        return sDoNotSell;
    }
}
