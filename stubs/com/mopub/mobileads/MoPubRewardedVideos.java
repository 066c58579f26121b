// Stand-in for the MoPub SDK's rewarded videos: a load answers after a network's round trip (100 ms,
// posted to the main looper), a show at once (posted); a shown video completes with the ad unit's reward
// (none set: MoPub's empty label, amount 0) and closes. Test hook: lastCustomData.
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
    /** The custom data of the last show, for tests. */
    public static volatile String lastCustomData;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> sLoaded = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static volatile MoPubRewardedVideoListener sListener;

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        sListener = listener;
    }

    public static void loadRewardedVideo(final String adUnitId, MediationSettings... mediationSettings) {
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sLoaded.add(adUnitId);
                MoPubRewardedVideoListener listener = sListener;
                if (listener != null) listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        }, 100);
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return sLoaded.contains(adUnitId);
    }

    public static void showRewardedVideo(final String adUnitId, String customData) {
        final boolean loaded = sLoaded.remove(adUnitId);
        if (loaded) {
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
