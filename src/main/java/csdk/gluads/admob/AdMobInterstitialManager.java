/*
 * Loads and shows AdMob interstitials for app placements and reports each step to the listener as
 * a PlacementEvent tagged with AdMob as mediation network. Ads are kept in mInterstitials by ad
 * unit, so placements sharing a unit share one ad, including every unmapped placement on the
 * default unit. The latest load or show decides which placement that ad's events name. load
 * requests a new ad only when none is loaded for the unit. The inner Interstitial receives AdMob's
 * callbacks, turns them into events, and removes itself from the map when loading fails.
 */
package csdk.gluads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import csdk.gluads.CustomSettings;
import csdk.gluads.DebugSettings;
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
 * Adapts AdMob interstitials to IAdvertising. App placement names map to AdMob ad units, and
 * unmapped names use the default ad unit. Requests carry the privacy options of the AdMob set-up.
 */
public class AdMobInterstitialManager implements IAdvertising {
    private final YLogger mLog = AdMobAdapterUtil.getLogger(this.getClass());
    private final Callable<Activity> mActivityGetter;
    /**
     * Entries are copied in, so later changes to the caller's map do not change the routing.
     */
    private final Map<String, String> mPlacementToAdUnitId = Common.createMap();
    /**
     * Used for placements without an entry; if it is null or empty too, load and show fail with
     * the no-mapping error.
     */
    private final String mDefaultAdUnitId;
    private final KillSwitch mKillSwitch;
    private final DebugSettings mDebugSettings;
    private final CustomSettings mCustomSettings;
    /**
     * Keyed by ad unit ID; ConcurrentHashMap also provides the conditional remove(key, value) used
     * when a load fails.
     */
    private final Map<String, Interstitial> mInterstitials = new ConcurrentHashMap<>();
    /**
     * Never holds null: the initial value, setAdvertisingListener and destroy all store
     * NullAdvertisingListener.INSTANCE instead, so event and fail call it without checks.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);

    public AdMobInterstitialManager(Callable<Activity> activityGetter, Map<String, String> placementToAdUnitId, String defaultAdUnitId, KillSwitch killSwitch, DebugSettings debugSettings, CustomSettings customSettings) {
        this.mActivityGetter = activityGetter;
        this.mPlacementToAdUnitId.putAll(placementToAdUnitId);
        this.mDefaultAdUnitId = defaultAdUnitId;
        this.mKillSwitch = killSwitch;
        this.mDebugSettings = debugSettings;
        this.mCustomSettings = customSettings;
    }

    @Override
    public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        // Checks by ad unit, not placement: with placements a and b both on unit U, an ad loaded
        // for a makes isLoaded for b true.
        Interstitial interstitial = Common.get(this.mInterstitials, adUnitId(placement));
        return interstitial != null && interstitial.ad.isLoaded();
    }

    @Override
    public void load(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("INTERSTITIAL.LOAD", "l", SDK_ADMOB, "placement", placement);
        String adUnitId = adUnitId(placement);
        // TextUtils.isEmpty treats a null and an empty unit ID alike, and this failure is reported
        // with the LOAD_STARTED status.
        if (TextUtils.isEmpty(adUnitId)) {
            fail(placement, PLACEMENT_STATUS_LOAD_STARTED, LOGGING_EXCEPTION_NO_MAPPING);
        } else if (!AdMobAdapterUtil.isEnabled(this.mKillSwitch.adMobEnabled)) {
            AdMobAdapterUtil.showAdNetworkDebugMessage(this.mDebugSettings.isToastEnabled, context(), SDK_ADAPTER_ADMOB, ADNETWORK_STATUS_LOAD_KILLSWITCH_INTERSTITIAL);
            fail(placement, PLACEMENT_STATUS_LOAD_FINISHED, ADNETWORK_STATUS_LOAD_KILLSWITCH_INTERSTITIAL);
        } else if (isLoaded(adType, placement, extra)) {
            // An ad already loaded for this unit is reused: it is re-tagged with the new placement
            // so its later events name it, and LOAD_FINISHED goes out at once with no new request.
            this.mInterstitials.get(adUnitId).placement = placement;
            event(placement, PLACEMENT_STATUS_LOAD_FINISHED);
        } else {
            // Replaces any earlier, not yet loaded ad for the unit in the map; the earlier ad's
            // callbacks still fire under its own placement.
            Interstitial interstitial = new Interstitial(new InterstitialAd(Common.call(this.mActivityGetter)), placement);
            interstitial.ad.setAdUnitId(adUnitId);
            interstitial.ad.setAdListener(interstitial);
            this.mInterstitials.put(adUnitId, interstitial);
            // LOAD_STARTED is sent before loadAd is called, so the listener sees it ahead of the
            // LOAD_FINISHED that the callback sends later.
            event(placement, PLACEMENT_STATUS_LOAD_STARTED);
            AdMobAdapterUtil.showAdNetworkDebugMessage(this.mDebugSettings.isToastEnabled, context(), SDK_ADAPTER_ADMOB, ADNETWORK_STATUS_REQUEST_INTERSTITAL);
            interstitial.ad.loadAd(buildRequest(context(), this.mCustomSettings, this.mDebugSettings));
        }
    }

    /**
     * An AdMob request with the privacy extras of the AdMob set-up; in debug, this device is a test
     * device.
     */
    static AdRequest buildRequest(Context context, CustomSettings customSettings, DebugSettings debugSettings) {
        AdRequest.Builder builder = new AdRequest.Builder();
        Bundle privacyOptions = customSettings.adMobPrivacyOptionsBundle;
        if (privacyOptions != null) {
            // Attached as AdMobAdapter network extras; without a bundle the request carries no
            // privacy extras.
            builder.addNetworkExtrasBundle(AdMobAdapter.class, privacyOptions);
        }
        // Test-device mode follows the toast debug flag, so with debug on this device receives
        // AdMob test ads.
        if (debugSettings.isToastEnabled) {
            builder.addTestDevice(Common.getAdMobTestDeviceID(context));
        }
        return builder.build();
    }

    @Override
    public void show(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("INTERSTITIAL.SHOW", "l", SDK_ADMOB, "placement", placement);
        String adUnitId = adUnitId(placement);
        if (TextUtils.isEmpty(adUnitId)) {
            fail(placement, PLACEMENT_STATUS_SHOW_STARTED, LOGGING_EXCEPTION_NO_MAPPING);
        } else if (!isLoaded(adType, placement, extra)) {
            fail(placement, PLACEMENT_STATUS_SHOW_STARTED, LOGGING_EXCEPTION_NOT_READY);
        } else {
            Interstitial interstitial = this.mInterstitials.get(adUnitId);
            // Re-tagged before showing so onAdOpened, onAdClicked and onAdClosed report this
            // placement even if the ad was loaded for another placement on the same unit.
            interstitial.placement = placement;
            AdMobAdapterUtil.broadcastNetworkIntent(context(), SDK_ADMOB);
            AdMobAdapterUtil.showAdNetworkDebugMessage(this.mDebugSettings.isToastEnabled, context(), SDK_ADAPTER_ADMOB, ADNETWORK_STATUS_SHOW_INTERSTITAL);
            interstitial.ad.show();
        }
    }

    @Override
    public void destroy() {
        // The listener is reset first, so callbacks from ads still in flight reach the null
        // listener; the ads are only removed from the map.
        this.mListener.set(NullAdvertisingListener.INSTANCE);
        this.mInterstitials.clear();
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        this.mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    /**
     * Clicks reach the listener through Interstitial.onAdClicked instead; this and the calls below
     * it up to internal_updateAdsFrequency do nothing for interstitials.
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
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void discard(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
    }

    @Override
    public Reward getReward(@NonNull String adType, @NonNull String placement) {
        return null;
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> rewards) {
    }

    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> data) {
    }

    private String adUnitId(String placement) {
        // Falls back to the default unit, e.g. with mapping {menu=U1} and default U0, "menu" gives
        // U1 and "level" gives U0.
        return Common.get(this.mPlacementToAdUnitId, placement, this.mDefaultAdUnitId);
    }

    private Context context() {
        // Calls the activity getter each time, so it must yield an activity whenever load, show or
        // an AdMob callback runs; the application context is what gets used.
        return Common.call(this.mActivityGetter).getApplicationContext();
    }

    private static Map<String, Object> sdkExtra() {
        // A new map for every event, because PlacementEvent keeps the map it is given rather than
        // a copy.
        Map<String, Object> extra = Common.createMap();
        extra.put(MEDIATION_NETWORK, SDK_ADMOB);
        return extra;
    }

    private void fail(String placement, String status, String error) {
        AdMobAdapterUtil.handleException(ADVERTISEMENT_TYPE_INTERSTITIAL, status, placement, error, this.mListener, this.mLog, sdkExtra());
    }

    private void event(String placement, String status) {
        // error is null, which marks the event as a success.
        this.mListener.get().onPlacementEvent(new PlacementEvent(ADVERTISEMENT_TYPE_INTERSTITIAL, placement, status, null, sdkExtra()));
    }

    /**
     * One AdMob interstitial and the app placement its events are reported under.
     */
    private class Interstitial extends AdListener {
        final InterstitialAd ad;
        /**
         * volatile so a re-tag by load or show is seen by callbacks running on another thread.
         */
        volatile String placement;

        Interstitial(InterstitialAd ad, String placement) {
            this.ad = ad;
            this.placement = placement;
        }

        @Override
        public void onAdLoaded() {
            AdMobAdapterUtil.showAdNetworkDebugMessage(mDebugSettings.isToastEnabled, context(), SDK_ADAPTER_ADMOB, ADNETWORK_STATUS_LOAD_FINISHED_INTERSTITAL);
            event(this.placement, PLACEMENT_STATUS_LOAD_FINISHED);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            AdMobAdapterUtil.showAdNetworkDebugMessage(mDebugSettings.isToastEnabled, context(), SDK_ADAPTER_ADMOB, ADNETWORK_STATUS_LOAD_ERROR_INTERSTITAL);
            // Removes only while this object is still the unit's entry, so a stale ad's failure
            // cannot drop a newer ad; the next load then builds a fresh one.
            mInterstitials.remove(this.ad.getAdUnitId(), this);
            // The AdMob error code is appended to the failure text, reported with the
            // LOAD_FINISHED status.
            fail(this.placement, PLACEMENT_STATUS_LOAD_FINISHED, LOGGING_EXCEPTION_FAILED_TO_LOAD + errorCode);
        }

        @Override
        public void onAdOpened() {
            // AdMob's opened, clicked and closed callbacks become SHOW_STARTED, CLICKED and
            // SHOW_FINISHED events for the current placement.
            event(this.placement, PLACEMENT_STATUS_SHOW_STARTED);
        }

        @Override
        public void onAdClicked() {
            event(this.placement, PLACEMENT_STATUS_CLICKED);
        }

        @Override
        public void onAdClosed() {
            event(this.placement, PLACEMENT_STATUS_SHOW_FINISHED);
        }
    }
}
