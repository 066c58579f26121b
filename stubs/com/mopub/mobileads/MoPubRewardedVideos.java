// Stand-in for the MoPub SDK's rewarded videos: loads and shows at once (answers posted to the main
// looper); a shown video completes with the ad unit's reward (none set: MoPub's empty label, amount 0)
// and closes. Test hook: failLoads.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;
import com.mopub.network.ImpressionsEmitter;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MoPubRewardedVideos {
    /** Test hook: loads fail with NO_FILL while set. */
    public static volatile boolean failLoads;
    /** The ad unit and custom data of the last show, for tests. */
    public static volatile String lastShownAdUnitId, lastCustomData;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> sLoaded = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static volatile MoPubRewardedVideoListener sListener;

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        sListener = listener;
    }

    public static void loadRewardedVideo(final String adUnitId, MediationSettings... mediationSettings) {
        final boolean fail = failLoads;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                MoPubRewardedVideoListener listener = sListener;
                if (fail) {
                    if (listener != null) listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
                } else {
                    sLoaded.add(adUnitId);
                    if (listener != null) listener.onRewardedVideoLoadSuccess(adUnitId);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return sLoaded.contains(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId) {
        showRewardedVideo(adUnitId, null);
    }

    public static void showRewardedVideo(final String adUnitId, String customData) {
        final boolean loaded = sLoaded.remove(adUnitId);
        if (loaded) {
            lastShownAdUnitId = adUnitId;
            lastCustomData = customData;
        }
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                MoPubRewardedVideoListener listener = sListener;
                if (listener == null) return;
                if (!loaded) {
                    listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
                    return;
                }
                ImpressionsEmitter.send(adUnitId);
                listener.onRewardedVideoStarted(adUnitId);
                listener.onRewardedVideoCompleted(Collections.singleton(adUnitId),
                        MoPubReward.success(MoPubReward.NO_REWARD_LABEL, MoPubReward.DEFAULT_REWARD_AMOUNT));
                listener.onRewardedVideoClosed(adUnitId);
            }
        });
    }
}
