// Stand-in for the MoPub SDK's entry point: set-up (answered on the main looper), its consent manager and
// the activity life-cycle hooks.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubRewardedVideoManager;

public class MoPub {
    private static volatile boolean sInitialized;
    private static volatile SdkConfiguration sConfiguration;
    private static final PersonalInfoManager sPersonalInfoManager = new PersonalInfoManager();

    public static void initializeSdk(Context context, final SdkConfiguration configuration, final SdkInitializationListener listener) {
        sConfiguration = configuration;
        MoPubRewardedVideoManager.init(configuration.getMediationSettings());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sInitialized = true;
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    public static boolean isSdkInitialized() {
        return sInitialized;
    }

    /** The configuration of the last set-up, or null. */
    public static SdkConfiguration getSdkConfiguration() {
        return sConfiguration;
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return sInitialized ? sPersonalInfoManager : null;
    }

    /**
     * These three hooks do nothing in this stub, whereas MoPub passes the activity's life cycle on
     * to its rewarded-video handling and mediated networks.
     */
    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
