/*
 * Turns app placement calls into MoPub rewarded-video calls, and MoPub's callbacks back into
 * placement events for the app listener. load and show resolve a placement to an ad unit and
 * record that ad unit's placement in mAdUnitPlacements. The inner VideoListener reads that map to
 * know which placement a callback belongs to, and drops callbacks for ad units not recorded there.
 * When impression data is on, publisher revenue is kept per ad unit and attached to that unit's
 * next showStarted event. Show counts are checked against per-placement frequency caps, and
 * loading a new caps config resets every count.
 */
package csdk.gluads.mopub;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.AdapterUtil;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;

import csdk.gluads.CustomSettings;
import csdk.gluads.DebugSettings;
import csdk.gluads.GemsDataUtil;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.KillSwitch;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import static csdk.gluads.Consts.*;

/**
 * Adapts MoPub rewarded videos to IAdvertising. App placement names map to MoPub ad units, and
 * unmapped names use the default ad unit. Rewards are configured per placement ("*" for the
 * rest); a show is refused once a placement reached its frequency cap.
 */
public class MoPubRewardedInterstitialManager implements IAdvertising {
    /**
     * Handed to MoPub at set-up, so that the mediation adapters find the settings of the ads
     * (AdapterUtil).
     */
    public static class VideoAdsMediationSettings implements MediationSettings {
        /**
         * Public and final, so code handed this object reads the three settings directly; all are
         * set once in the constructor.
         */
        public final KillSwitch killSwitch;
        public final DebugSettings debugSettings;
        public final CustomSettings customSettings;

        public VideoAdsMediationSettings(KillSwitch killSwitch, DebugSettings debugSettings, CustomSettings customSettings) {
            this.killSwitch = killSwitch;
            this.debugSettings = debugSettings;
            this.customSettings = customSettings;
        }
    }

    /**
     * Used as the ad type of every event and reward, and as the key of this manager's section in
     * the frequency config.
     */
    private static final String TYPE = ADVERTISEMENT_TYPE_REWARDED_INTERSTITIAL;
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    /**
     * Called through context() each time a Context is needed, rather than once at construction.
     */
    private final Callable<Activity> mActivityGetter;
    /**
     * Filled from the constructor map; placements missing here fall back to mDefaultAdUnitId in
     * adUnitId().
     */
    private final Map<String, String> mPlacementToAdUnitId = Common.createMap();
    private final String mDefaultAdUnitId;
    private final KillSwitch mKillSwitch;
    private final DebugSettings mDebugSettings;
    /**
     * Chooses the form of the show's custom data in customData(), and whether GEMS data overwrites
     * the user identifier in internal_setGemsData.
     */
    private final boolean mIncludeUserID;
    /** The app placement each ad unit's events are reported under: the last that loaded or showed it. */
    private final Map<String, String> mAdUnitPlacements = new ConcurrentHashMap<>();
    /**
     * Publisher revenue per ad unit, written by the impression listener and removed by
     * onRewardedVideoStarted, so each value goes out with at most one showStarted event.
     */
    private final Map<String, Double> mRevenues = new ConcurrentHashMap<>();
    /**
     * Shows started per app placement since the last frequency update; show() compares this count
     * with the placement's cap.
     */
    private final Map<String, Integer> mShowCounts = new ConcurrentHashMap<>();
    /**
     * Replaced whole, never edited in place; readers first copy the field to a local, so one call
     * sees one map.
     */
    private volatile Map<String, Reward> mRewards;
    /**
     * Caps per placement plus a default entry; a value that is not a Number means no cap. This may
     * be null when the constructor gets no default frequency.
     */
    private volatile Map<String, Object> mFrequencyCaps;
    private volatile String mUserIdentifier;
    /**
     * Raw GEMS data, read by customData() only when mIncludeUserID is true.
     */
    private volatile String mGemsData;
    private final ImpressionListener mImpressionListener;
    /**
     * Never holds null, because null listeners are swapped for NullAdvertisingListener, so events
     * can be sent without a null check.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);

    public MoPubRewardedInterstitialManager(Callable<Activity> activityGetter, Map<String, String> placementToAdUnitId, String defaultAdUnitId, KillSwitch killSwitch, DebugSettings debugSettings, CustomSettings customSettings, Map<String, Reward> rewards, @Nullable Map<String, Object> defaultFrequency, boolean includeImpressionData, boolean includeUserID) {
        this.mActivityGetter = activityGetter;
        this.mPlacementToAdUnitId.putAll(placementToAdUnitId);
        this.mDefaultAdUnitId = defaultAdUnitId;
        this.mKillSwitch = killSwitch;
        this.mDebugSettings = debugSettings;
        this.mRewards = Common.shallowClone(rewards);
        // Stored as passed, unlike the rewards, until internal_updateAdsFrequency replaces it.
        this.mFrequencyCaps = defaultFrequency;
        this.mIncludeUserID = includeUserID;
        this.mImpressionListener = includeImpressionData ? new ImpressionListener() {
            @Override
            public void onImpression(String adUnitId, ImpressionData impressionData) {
                // Revenue is kept only for ad units this manager has loaded or shown, and only
                // when it is non-null; a later impression on the same unit overwrites the earlier
                // value.
                if (mAdUnitPlacements.containsKey(adUnitId) && impressionData != null && impressionData.getPublisherRevenue() != null) {
                    mRevenues.put(adUnitId, impressionData.getPublisherRevenue());
                }
            }
        } : null;
        if (this.mImpressionListener != null) {
            // The emitter is global, so this listener stays registered until destroy() removes it.
            ImpressionsEmitter.addListener(this.mImpressionListener);
        }
        // MoPub keeps a single rewarded-video listener, so this call replaces any listener set
        // before, and the manager built last receives every callback.
        MoPubRewardedVideos.setRewardedVideoListener(new VideoListener());
    }

    @Override
    public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        String adUnitId = adUnitId(placement);
        // If there is no mapping and the default ad unit is empty, this returns false without
        // asking MoPub.
        return !TextUtils.isEmpty(adUnitId) && MoPubRewardedVideos.hasRewardedVideo(adUnitId);
    }

    @Override
    public void load(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("REWARDED_INTERSTITIAL.LOAD", "l", SDK_MOPUB, "placement", placement);
        String adUnitId = adUnitId(placement);
        if (TextUtils.isEmpty(adUnitId)) {
            // A missing mapping is reported as a loadStarted failure, while the kill-switch case
            // below is reported as loadFinished.
            fail(placement, PLACEMENT_STATUS_LOAD_STARTED, new IllegalArgumentException(LOGGING_EXCEPTION_NO_MAPPING + placement));
        } else if (!AdapterUtil.isEnabled(this.mKillSwitch.moPubEnabled)) {
            AdapterUtil.showDebugMessage(this.mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_LOAD_KILLSWITCH_VIDEO);
            fail(placement, PLACEMENT_STATUS_LOAD_FINISHED, new Exception(ADNETWORK_STATUS_LOAD_KILLSWITCH_VIDEO));
        } else {
            // Recorded before the request, so the load callbacks for this ad unit resolve to this
            // placement. If another placement later shares the ad unit, it takes over the unit's
            // events.
            this.mAdUnitPlacements.put(adUnitId, placement);
            event(placement, PLACEMENT_STATUS_LOAD_STARTED, null, null);
            AdapterUtil.showDebugMessage(this.mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_LOAD_VIDEO);
            MoPubRewardedVideos.loadRewardedVideo(adUnitId);
        }
    }

    @Override
    public void show(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("REWARDED_INTERSTITIAL.SHOW", "l", SDK_MOPUB, "placement", placement);
        String adUnitId = adUnitId(placement);
        Map<String, Object> caps = this.mFrequencyCaps;
        // The placement's own cap is used if present, otherwise the default entry's cap.
        Object cap = Common.get(caps, placement, Common.get(caps, DEFAULT_PLACEMENT));
        // Example: with a cap of 3, a count of 2 lets the show go ahead and raises the count to 3,
        // and the next show is refused.
        Integer count = Common.get(this.mShowCounts, placement, 0);
        if (TextUtils.isEmpty(adUnitId)) {
            fail(placement, PLACEMENT_STATUS_SHOW_STARTED, new IllegalArgumentException(LOGGING_EXCEPTION_NO_MAPPING + placement));
        } else if (!MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
            fail(placement, PLACEMENT_STATUS_SHOW_STARTED, new IllegalStateException(LOGGING_EXCEPTION_NOT_READY));
        } else if (cap instanceof Number && count >= ((Number) cap).intValue()) {
            fail(placement, PLACEMENT_STATUS_SHOW_STARTED, new Exception("Frequency cap reached"));
        } else {
            // The count rises before MoPub shows anything, so a show that later ends in a playback
            // error still counts against the cap.
            this.mShowCounts.put(placement, count + 1);
            // Re-recorded at show time, so playback callbacks are reported under the placement
            // that showed, not the one that loaded.
            this.mAdUnitPlacements.put(adUnitId, placement);
            AdapterUtil.broadcastNetworkIntent(context(), SDK_MOPUB);
            AdapterUtil.showDebugMessage(this.mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_SHOW_VIDEO);
            // Custom data is built at show time from the current user id or GEMS data.
            MoPubRewardedVideos.showRewardedVideo(adUnitId, customData());
        }
    }

    @Nullable
    @Override
    public Reward getReward(@NonNull String adType, @NonNull String placement) {
        Map<String, Reward> rewards = this.mRewards;
        // Falls back to the default entry when the placement has none; returns null when neither
        // exists.
        Reward reward = Common.get(rewards, placement, Common.get(rewards, DEFAULT_PLACEMENT));
        // The result always carries the requested placement. Example: with only a default entry of
        // item "gems" and amount 5, asking for "level_end" gives a reward for "level_end" with
        // "gems" and 5.
        return reward == null ? null : new Reward(placement, SDK_MOPUB, TYPE, reward.item, reward.amount);
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> rewards) {
        this.mRewards = Common.shallowClone(rewards);
    }

    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> data) {
        // Only the sub-map under this manager's type is kept. Counts are cleared so every
        // placement starts again from zero under the new caps.
        this.mFrequencyCaps = Common.shallowClone(ConfigUtil.getMap(data, TYPE));
        this.mShowCounts.clear();
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
        this.mUserIdentifier = userIdentifier;
    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra) {
        this.mLog.d("REWARDED_INTERSTITIAL.UPDATE.GEMSDATA", "l", SDK_MOPUB, "gemsData", gemsData);
        this.mGemsData = gemsData;
        // Without the split, the encoded GEMS data replaces any user identifier set earlier; with
        // the split, the user id is left alone and the GEMS data travels in the custom data.
        if (!this.mIncludeUserID) {
            // Without the split, the GEMS data is the user id, encoded (as for the survey wall).
            setUserIdentifier(GemsDataUtil.base64Encode(gemsData), null);
        }
    }

    /**
     * The custom data handed to the network with a show: with the split user id the GEMS player
     * id (as SDK data) and the rest of the GEMS data, else the user identifier.
     */
    private String customData() {
        // Read once, so the emptiness check and the build below use the same value.
        String gemsData = this.mGemsData;
        if (!this.mIncludeUserID) {
            // Example: with the split off, the custom data is just the user identifier, which may
            // be null.
            return this.mUserIdentifier;
        }
        if (TextUtils.isEmpty(gemsData)) {
            // With the split on but no GEMS data received yet, the show goes out without custom
            // data.
            return null;
        }
        return GemsDataUtil.buildSplitIDCustomData(gemsData, SDK_MOPUB, this.mLog);
    }

    @Override
    public void destroy() {
        // Events arriving after destroy go to the null listener. The MoPub video listener set in
        // the constructor is not removed.
        this.mListener.set(NullAdvertisingListener.INSTANCE);
        if (this.mImpressionListener != null) {
            ImpressionsEmitter.removeListener(this.mImpressionListener);
        }
        // With the map empty, VideoListener ignores every later callback until a new load or show
        // records an ad unit again.
        this.mAdUnitPlacements.clear();
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        this.mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    /**
     * This and the following interface methods have no effect on this manager.
     */
    @Override
    public void onAdvertisementImpression(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void onAdvertisementClick(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void discard(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    }

    private String adUnitId(String placement) {
        // If the default is empty, an unmapped placement makes isLoaded return false and makes
        // load and show fail.
        return Common.get(this.mPlacementToAdUnitId, placement, this.mDefaultAdUnitId);
    }

    private Context context() {
        // Looked up anew on each call, through the activity getter.
        return Common.call(this.mActivityGetter).getApplicationContext();
    }

    private void fail(String placement, String status, Exception e) {
        // Statuses starting with "load" are logged under LOAD and all others under SHOW.
        this.mLog.e("REWARDED_INTERSTITIAL." + (status.startsWith("load") ? "LOAD" : "SHOW") + ".ERROR", "l", SDK_MOPUB, "placement", placement, "e", e);
        event(placement, status, e, null);
    }

    /** Every event gets its own extra: the receiver may write into it. */
    private void event(String placement, String status, Throwable error, Double revenue) {
        // A fresh map for each event, so a receiver writing into one event's extra cannot change
        // another.
        Map<String, Object> extra = Common.createMap();
        extra.put(MEDIATION_NETWORK, SDK_MOPUB);
        if (revenue != null) {
            // Only showStarted events from onRewardedVideoStarted pass a revenue value.
            extra.put("publisher_revenue", revenue);
        }
        // The listener is read when the event is sent, so a replacement takes effect at once.
        this.mListener.get().onPlacementEvent(new PlacementEvent(TYPE, placement, status, error, extra));
    }

    /**
     * MoPub's one rewarded-video listener: events of ad units this manager never loaded are
     * ignored.
     */
    private class VideoListener implements MoPubRewardedVideoListener {
        @Override
        public void onRewardedVideoLoadSuccess(String adUnitId) {
            String placement = mAdUnitPlacements.get(adUnitId);
            if (placement != null) {
                AdapterUtil.showDebugMessage(mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_LOAD_FINISHED_VIDEO);
                event(placement, PLACEMENT_STATUS_LOAD_FINISHED, null, null);
            }
        }

        @Override
        public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
            String placement = mAdUnitPlacements.get(adUnitId);
            if (placement != null) {
                AdapterUtil.showDebugMessage(mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_LOAD_ERROR_VIDEO);
                // A load failure is reported as loadFinished carrying an error, with MoPub's error
                // code in the message.
                fail(placement, PLACEMENT_STATUS_LOAD_FINISHED, new Exception(LOGGING_EXCEPTION_FAILED_TO_LOAD + errorCode));
            }
        }

        @Override
        public void onRewardedVideoStarted(String adUnitId) {
            String placement = mAdUnitPlacements.get(adUnitId);
            if (placement != null) {
                // Removing the revenue makes it report once; if no impression was recorded, the
                // value is null and the event has no revenue key.
                event(placement, PLACEMENT_STATUS_SHOW_STARTED, null, mRevenues.remove(adUnitId));
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
            String placement = mAdUnitPlacements.get(adUnitId);
            if (placement != null) {
                // A playback error is reported as a failed showStarted.
                fail(placement, PLACEMENT_STATUS_SHOW_STARTED, new Exception(LOGGING_EXCEPTION_FAILED_TO_SHOW + errorCode));
            }
        }

        @Override
        public void onRewardedVideoClicked(String adUnitId) {
            String placement = mAdUnitPlacements.get(adUnitId);
            if (placement != null) {
                event(placement, PLACEMENT_STATUS_CLICKED, null, null);
            }
        }

        @Override
        public void onRewardedVideoClosed(String adUnitId) {
            String placement = mAdUnitPlacements.get(adUnitId);
            if (placement != null) {
                event(placement, PLACEMENT_STATUS_SHOW_FINISHED, null, null);
            }
        }

        @Override
        public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward moPubReward) {
            // An absent or unsuccessful MoPub reward grants nothing.
            if (moPubReward == null || !moPubReward.isSuccessful()) {
                return;
            }
            // MoPub may name several ad units, and each one this manager has recorded produces its
            // own reward.
            for (String adUnitId : adUnitIds) {
                String placement = mAdUnitPlacements.get(adUnitId);
                if (placement != null) {
                    Reward reward = getReward(TYPE, placement);
                    // A configured reward wins; otherwise MoPub's own label and amount are
                    // reported under this placement.
                    mListener.get().onRewardReceived(reward != null ? reward
                            : new Reward(placement, SDK_MOPUB, TYPE, moPubReward.getLabel(), moPubReward.getAmount()));
                }
            }
        }
    }
}
