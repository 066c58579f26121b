/*
 * Maps each app placement to an AdMob ad unit and keeps at most one RewardedAd per ad unit. It
 * turns AdMob's load, show and reward callbacks into PlacementEvents and Rewards for the listener.
 * load creates a fresh ad and stores it before requesting it; show takes the ad out of the map, so
 * a loaded ad is shown at most once and another load is needed afterwards. Rewards, user
 * identifier and GEMS data are volatile fields replaced whole by their setters and read at show
 * time to build server-side verification options. Failures go through fail and events through
 * event, both tagged with AdMob as mediation network.
 */
package csdk.gluads.admob;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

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
import csdk.gluads.util.log.YLogger;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import static csdk.gluads.Consts.*;

/**
 * Adapts AdMob rewarded ads to IAdvertising. App placement names map to AdMob ad units, and
 * unmapped names use the default ad unit. Rewards are configured per placement ("*" for the rest);
 * the user id and custom data go to AdMob's server-side verification.
 */
public class AdMobRewardedInterstitialManager implements IAdvertising {
    private static final String TYPE = ADVERTISEMENT_TYPE_REWARDED_INTERSTITIAL;
    private final YLogger mLog = AdMobAdapterUtil.getLogger(this.getClass());
    private final Callable<Activity> mActivityGetter;
    /**
     * Filled once from the constructor argument and only read afterwards.
     */
    private final Map<String, String> mPlacementToAdUnitId = Common.createMap();
    private final String mDefaultAdUnitId;
    private final KillSwitch mKillSwitch;
    private final DebugSettings mDebugSettings;
    private final CustomSettings mCustomSettings;
    private final boolean mIncludeUserID;
    /** The ad of each ad unit: a rewarded ad is shown once, then loaded anew. */
    private final Map<String, RewardedAd> mAds = new ConcurrentHashMap<>();
    /**
     * Replaced whole by internal_updateRewardList, never edited, so getReward works on one
     * consistent snapshot.
     */
    private volatile Map<String, Reward> mRewards;
    /**
     * Written by setUserIdentifier and by internal_setGemsData; read in verificationOptions when
     * an ad is shown.
     */
    private volatile String mUserIdentifier;
    private volatile String mGemsData;
    /**
     * Starts as NullAdvertisingListener so callbacks never need a null check; destroy puts it
     * back.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);

    public AdMobRewardedInterstitialManager(Callable<Activity> activityGetter, Map<String, String> placementToAdUnitId, String defaultAdUnitId, KillSwitch killSwitch, DebugSettings debugSettings, CustomSettings customSettings, Map<String, Reward> rewards, boolean includeUserID) {
        this.mActivityGetter = activityGetter;
        this.mPlacementToAdUnitId.putAll(placementToAdUnitId);
        this.mDefaultAdUnitId = defaultAdUnitId;
        this.mKillSwitch = killSwitch;
        this.mDebugSettings = debugSettings;
        this.mCustomSettings = customSettings;
        this.mRewards = Common.shallowClone(rewards);
        this.mIncludeUserID = includeUserID;
    }

    @Override
    public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        // Looks up by ad unit, not by placement, so placements sharing an ad unit (all unmapped
        // ones share the default) report the same ad.
        RewardedAd ad = Common.get(this.mAds, adUnitId(placement));
        return ad != null && ad.isLoaded();
    }

    @Override
    public void load(@NonNull String adType, @NonNull final String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("REWARDED_INTERSTITIAL.LOAD", "l", SDK_ADMOB, "placement", placement);
        final String adUnitId = adUnitId(placement);
        // Empty when the placement has no mapping and the default ad unit is null or empty.
        if (TextUtils.isEmpty(adUnitId)) {
            fail(placement, PLACEMENT_STATUS_LOAD_STARTED, LOGGING_EXCEPTION_NO_MAPPING);
        } else if (!AdMobAdapterUtil.isEnabled(this.mKillSwitch.adMobEnabled)) {
            AdMobAdapterUtil.showAdNetworkDebugMessage(this.mDebugSettings.isToastEnabled, context(), SDK_ADAPTER_ADMOB, ADNETWORK_STATUS_LOAD_KILLSWITCH_VIDEO);
            // The kill-switch case reports LOAD_FINISHED, while the missing mapping reports
            // LOAD_STARTED.
            fail(placement, PLACEMENT_STATUS_LOAD_FINISHED, ADNETWORK_STATUS_LOAD_KILLSWITCH_VIDEO);
        } else {
            final RewardedAd ad = new RewardedAd(Common.call(this.mActivityGetter), adUnitId);
            // Stored before loadAd, so isLoaded sees this ad at once (false until AdMob finishes)
            // and a new load for the same ad unit replaces any older ad.
            this.mAds.put(adUnitId, ad);
            event(placement, PLACEMENT_STATUS_LOAD_STARTED);
            AdMobAdapterUtil.showAdNetworkDebugMessage(this.mDebugSettings.isToastEnabled, context(), SDK_ADAPTER_ADMOB, ADNETWORK_STATUS_LOAD_VIDEO);
            ad.loadAd(AdMobInterstitialManager.buildRequest(context(), this.mCustomSettings, this.mDebugSettings), new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    AdMobAdapterUtil.showAdNetworkDebugMessage(mDebugSettings.isToastEnabled, context(), SDK_ADAPTER_ADMOB, ADNETWORK_STATUS_LOAD_FINISHED_VIDEO);
                    event(placement, PLACEMENT_STATUS_LOAD_FINISHED);
                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    AdMobAdapterUtil.showAdNetworkDebugMessage(mDebugSettings.isToastEnabled, context(), SDK_ADAPTER_ADMOB, ADNETWORK_STATUS_LOAD_ERROR_VIDEO);
                    // The two-argument remove drops the entry only if it still holds this ad, so a
                    // failure of an older request cannot discard a newer ad for the same unit.
                    mAds.remove(adUnitId, ad);
                    fail(placement, PLACEMENT_STATUS_LOAD_FINISHED, LOGGING_EXCEPTION_FAILED_TO_LOAD + errorCode);
                }
            });
        }
    }

    @Override
    public void show(@NonNull String adType, @NonNull final String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("REWARDED_INTERSTITIAL.SHOW", "l", SDK_ADMOB, "placement", placement);
        String adUnitId = adUnitId(placement);
        if (TextUtils.isEmpty(adUnitId)) {
            fail(placement, PLACEMENT_STATUS_SHOW_STARTED, LOGGING_EXCEPTION_NO_MAPPING);
        } else if (!isLoaded(adType, placement, extra)) {
            fail(placement, PLACEMENT_STATUS_SHOW_STARTED, LOGGING_EXCEPTION_NOT_READY);
        } else {
            // Taking the ad out before showing it means a second show on the same placement fails
            // as not ready until load runs again.
            RewardedAd ad = this.mAds.remove(adUnitId);
            // Set just before show, so the user id and GEMS data current at show time are sent,
            // not those from load time.
            ad.setServerSideVerificationOptions(verificationOptions());
            AdMobAdapterUtil.broadcastNetworkIntent(context(), SDK_ADMOB);
            AdMobAdapterUtil.showAdNetworkDebugMessage(this.mDebugSettings.isToastEnabled, context(), SDK_ADAPTER_ADMOB, ADNETWORK_STATUS_SHOW_VIDEO);
            ad.show(Common.call(this.mActivityGetter), new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    event(placement, PLACEMENT_STATUS_SHOW_STARTED);
                }

                @Override
                public void onRewardedAdClosed() {
                    event(placement, PLACEMENT_STATUS_SHOW_FINISHED);
                }

                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // A configured reward wins; AdMob's own item type and amount are used only
                    // when neither the placement nor "*" has one.
                    Reward reward = getReward(TYPE, placement);
                    mListener.get().onRewardReceived(reward != null ? reward
                            : new Reward(placement, SDK_ADMOB, TYPE, rewardItem.getType(), rewardItem.getAmount()));
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    fail(placement, PLACEMENT_STATUS_SHOW_STARTED, LOGGING_EXCEPTION_FAILED_TO_SHOW + errorCode);
                }
            });
        }
    }

    /**
     * With the split user id: the encoded GEMS player id as user id, and as custom data the player
     * id (SDK data) with the rest of the GEMS data; else the user identifier.
     */
    private ServerSideVerificationOptions verificationOptions() {
        ServerSideVerificationOptions.Builder builder = new ServerSideVerificationOptions.Builder();
        String gemsData = this.mGemsData;
        // Without the split, only the user identifier is sent: the one set directly or the encoded
        // GEMS data stored by internal_setGemsData.
        if (!this.mIncludeUserID) {
            builder.setUserId(this.mUserIdentifier);
        } else if (!TextUtils.isEmpty(gemsData)) {
            builder.setUserId(GemsDataUtil.gemsPlayerIDEncoded(gemsData));
            builder.setCustomData(GemsDataUtil.buildSplitIDCustomData(gemsData, SDK_ADMOB, this.mLog));
        }
        return builder.build();
    }

    @Nullable
    @Override
    public Reward getReward(@NonNull String adType, @NonNull String placement) {
        Map<String, Reward> rewards = this.mRewards;
        // Placement entry first, then the DEFAULT_PLACEMENT entry, else null; with rewards {"*":
        // coins x10}, placement "level2" gives a Reward for "level2" with item coins and amount
        // 10.
        Reward reward = Common.get(rewards, placement, Common.get(rewards, DEFAULT_PLACEMENT));
        // A new Reward is built so the result carries the requested placement, AdMob as network
        // and this ad type, not the values stored in the config.
        return reward == null ? null : new Reward(placement, SDK_ADMOB, TYPE, reward.item, reward.amount);
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> rewards) {
        this.mRewards = Common.shallowClone(rewards);
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
        this.mUserIdentifier = userIdentifier;
    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra) {
        this.mLog.d("REWARDED_INTERSTITIAL.UPDATE.GEMSDATA", "l", SDK_ADMOB, "gemsData", gemsData);
        this.mGemsData = gemsData;
        // With mIncludeUserID, mUserIdentifier is left unchanged and the GEMS data reaches AdMob
        // through verificationOptions instead.
        if (!this.mIncludeUserID) {
            // Without the split, the GEMS data is the user id, encoded (as for the survey wall).
            setUserIdentifier(GemsDataUtil.base64Encode(gemsData), null);
        }
    }

    @Override
    public void destroy() {
        // The listener is reset first so callbacks from ads still in flight go nowhere; clearing
        // mAds makes isLoaded false for every placement.
        this.mListener.set(NullAdvertisingListener.INSTANCE);
        this.mAds.clear();
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        this.mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    /**
     * This and the following overrides down to internal_updateAdsFrequency do nothing for this
     * network.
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

    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> data) {
    }

    private String adUnitId(String placement) {
        // Unmapped placements fall back to the default ad unit, which may itself be null or empty.
        return Common.get(this.mPlacementToAdUnitId, placement, this.mDefaultAdUnitId);
    }

    private Context context() {
        // The getter is called anew each time, so the activity current at that moment supplies the
        // context.
        return Common.call(this.mActivityGetter).getApplicationContext();
    }

    private static Map<String, Object> sdkExtra() {
        // A new map for each event or failure, so no two events share one map.
        Map<String, Object> extra = Common.createMap();
        extra.put(MEDIATION_NETWORK, SDK_ADMOB);
        return extra;
    }

    private void fail(String placement, String status, String error) {
        AdMobAdapterUtil.handleException(TYPE, status, placement, error, this.mListener, this.mLog, sdkExtra());
    }

    private void event(String placement, String status) {
        this.mListener.get().onPlacementEvent(new PlacementEvent(TYPE, placement, status, null, sdkExtra()));
    }
}
