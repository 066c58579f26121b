/*
 * Helpers shared by the ad adapters for reading their kill switch, debug and custom settings, plus
 * a few small utilities. Rewarded video settings come from MoPub's global mediation settings,
 * registered under one settings class. Interstitial and banner settings come from the per-request
 * local extras map. Each settings getter returns its type's DEFAULT when nothing is stored. The
 * class also checks futures without blocking, builds prefixed loggers, shows debug toasts on the
 * UI thread and reads a string flag from server extras.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import csdk.gluads.Consts;
import csdk.gluads.CustomSettings;
import csdk.gluads.DebugSettings;
import csdk.gluads.KillSwitch;
import csdk.gluads.mopub.MoPubRewardedInterstitialManager;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AdapterUtil extends AdvertisingUtil {
    @NonNull
    public static KillSwitch killSwitchForRewardedVideos() {
        // Looks up the settings object registered under the VideoAdsMediationSettings class; it is
        // null when none was registered, which selects KillSwitch.DEFAULT.
        final MoPubRewardedInterstitialManager.VideoAdsMediationSettings videoAdsMediationSettings =
                MoPubRewardedVideoManager
                        .getGlobalMediationSettings(MoPubRewardedInterstitialManager.VideoAdsMediationSettings.class);
        if (videoAdsMediationSettings != null)
            return videoAdsMediationSettings.killSwitch;
        else
            return KillSwitch.DEFAULT;
    }

    @NonNull
    public static DebugSettings debugSettingsForRewardedVideos() {
        // Same lookup as the kill switch getter, falling back to DebugSettings.DEFAULT.
        final MoPubRewardedInterstitialManager.VideoAdsMediationSettings videoAdsMediationSettings =
                MoPubRewardedVideoManager
                        .getGlobalMediationSettings(MoPubRewardedInterstitialManager.VideoAdsMediationSettings.class);
        if (videoAdsMediationSettings != null)
            return videoAdsMediationSettings.debugSettings;
        else
            return DebugSettings.DEFAULT;
    }

    @NonNull
    public static CustomSettings customSettingsForRewardedVideos() {
        // Same lookup again, falling back to CustomSettings.DEFAULT.
        final MoPubRewardedInterstitialManager.VideoAdsMediationSettings videoAdsMediationSettings =
                MoPubRewardedVideoManager
                        .getGlobalMediationSettings(MoPubRewardedInterstitialManager.VideoAdsMediationSettings.class);
        if (videoAdsMediationSettings != null)
            return videoAdsMediationSettings.customSettings;
        else
            return CustomSettings.DEFAULT;
    }

    @NonNull
    public static KillSwitch killSwitchForInterstitals(final Map<String, Object> localExtras) {
        // Interstitials carry their kill switch in the local extras under MEDIATION_KILL_SWITCH,
        // with KillSwitch.DEFAULT passed as the fallback. The cast throws ClassCastException if
        // another type is stored under that key.
        return (KillSwitch) Common.get(localExtras, Consts.MEDIATION_KILL_SWITCH, KillSwitch.DEFAULT);
    }

    @NonNull
    public static KillSwitch killSwitchForBanners(final Map<String, Object> localExtras) {
        // Reads the same key as the interstitial variant, so banners and interstitials see one
        // shared entry format.
        return (KillSwitch) Common.get(localExtras, Consts.MEDIATION_KILL_SWITCH, KillSwitch.DEFAULT);
    }


    @NonNull
    public static DebugSettings debugSettingsForInterstitals(final Map<String, Object> localExtras) {
        // Reads MEDIATION_DEBUG_SETTINGS from the extras, with DebugSettings.DEFAULT passed as the
        // fallback.
        return (DebugSettings) Common.get(localExtras, Consts.MEDIATION_DEBUG_SETTINGS, DebugSettings.DEFAULT);
    }

    @NonNull
    public static DebugSettings debugSettingsForBanners(final Map<String, Object> localExtras) {
        return (DebugSettings) Common.get(localExtras, Consts.MEDIATION_DEBUG_SETTINGS, DebugSettings.DEFAULT);
    }

    @NonNull
    public static CustomSettings customSettingsForInterstitals(final Map<String, Object> localExtras) {
        // Reads MEDIATION_CUSTOM_SETTINGS from the extras, with CustomSettings.DEFAULT passed as
        // the fallback.
        return (CustomSettings) Common.get(localExtras, Consts.MEDIATION_CUSTOM_SETTINGS, CustomSettings.DEFAULT);
    }

    @NonNull
    public static CustomSettings customSettingsForBanners(final Map<String, Object> localExtras) {
        return (CustomSettings) Common.get(localExtras, Consts.MEDIATION_CUSTOM_SETTINGS, CustomSettings.DEFAULT);
    }

    /**
     * Checks whether a future has completed with a result, without waiting for it.
     *
     * @param future the future to check, may be null
     * @return True if the Future is done and its result can be read without waiting, or false otherwise.
     */
    public static boolean isEnabled(final Future<?> future) {
        if (future == null || !future.isDone()) {
            return false;
        } else {
            try {
                // isDone was true, so a zero timeout returns at once. A cancelled future throws
                // CancellationException and a failed one throws ExecutionException; both give
                // false.
                future.get(0, TimeUnit.MILLISECONDS);
                return true;
            } catch (final CancellationException | ExecutionException
                    | InterruptedException | TimeoutException ex) {
                return false;
            }
        }
    }

    public static YLogger getLogger(final Class<?> clazz) {
        // Every logger name gets the same prefix, for example "csdk.gluads.-Foo" for a class whose
        // simple name is Foo.
        return YLoggerFactory.getLogger("csdk.gluads.-" + clazz.getSimpleName());
    }

    public static void showDebugMessage(
            final boolean showDebugMessage, final Context context, final String message) {
        if (showDebugMessage) {
            // The application context is taken before posting, so the runnable does not keep the
            // passed context.
            final Context applicationContext = context.getApplicationContext();
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static boolean isAdvancedBiddingEnabled(String key, Map<String, String> serverExtras) {
        if (serverExtras == null) {
            return false;
        }
        String value = serverExtras.get(key);
        // Only the exact, case-sensitive string "true" enables it. "True", "1" or a missing key
        // (null) all give false.
        return !TextUtils.isEmpty(value) && TextUtils.equals(value, "true");
    }
}
