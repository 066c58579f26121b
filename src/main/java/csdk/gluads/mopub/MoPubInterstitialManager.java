/*
 * Keeps one MoPubInterstitial per ad unit in a concurrent map. load reuses an ad that is ready, or
 * otherwise destroys any old one and requests a fresh one. The Interstitial wrapper is registered
 * as MoPub's listener and turns MoPub's callbacks into PlacementEvents for the current listener.
 * Readiness is asked of MoPub through isReady and is not tracked here. When impression data is on,
 * revenue from the emitter is held per ad unit and attached to the next showStarted for that unit.
 * destroy silences the listener, unregisters from the emitter and destroys every ad.
 */
package csdk.gluads.mopub;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.mobileads.AdapterUtil;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;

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
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import static csdk.gluads.Consts.*;

/**
 * Adapts MoPub interstitials to IAdvertising. App placement names map to MoPub ad units, and
 * unmapped names use the default ad unit. One interstitial is kept per ad unit; its events carry
 * the placement that last loaded or showed it.
 */
public class MoPubInterstitialManager implements IAdvertising {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    private final Callable<Activity> mActivityGetter;
    private final Map<String, String> mPlacementToAdUnitId = Common.createMap();
    private final String mDefaultAdUnitId;
    private final KillSwitch mKillSwitch;
    private final DebugSettings mDebugSettings;
    private final CustomSettings mCustomSettings;
    /**
     * Keyed by ad unit id, so several placements can share one entry.
     */
    private final Map<String, Interstitial> mInterstitials = new ConcurrentHashMap<>();
    /** Publisher revenue of the last impression per ad unit, put into the next showStarted. */
    private final Map<String, Double> mRevenues = new ConcurrentHashMap<>();
    /**
     * Null unless impression data was requested; destroy checks this before unregistering.
     */
    private final ImpressionListener mImpressionListener;
    /**
     * Never holds null: setAdvertisingListener and destroy substitute the null-object listener.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);

    public MoPubInterstitialManager(Callable<Activity> activityGetter, Map<String, String> placementToAdUnitId, String defaultAdUnitId, KillSwitch killSwitch, DebugSettings debugSettings, CustomSettings customSettings, boolean includeImpressionData) {
        this.mActivityGetter = activityGetter;
        // Entries are copied, so later changes to the caller's map have no effect here.
        this.mPlacementToAdUnitId.putAll(placementToAdUnitId);
        this.mDefaultAdUnitId = defaultAdUnitId;
        this.mKillSwitch = killSwitch;
        this.mDebugSettings = debugSettings;
        this.mCustomSettings = customSettings;
        this.mImpressionListener = includeImpressionData ? new ImpressionListener() {
            @Override
            public void onImpression(String adUnitId, ImpressionData impressionData) {
                // The static emitter reports impressions of every MoPub ad in the app; only ad
                // units with an entry here are recorded.
                if (mInterstitials.containsKey(adUnitId) && impressionData != null && impressionData.getPublisherRevenue() != null) {
                    // Overwrites any revenue not yet taken, so only the latest value per unit
                    // waits for onInterstitialShown.
                    mRevenues.put(adUnitId, impressionData.getPublisherRevenue());
                }
            }
        } : null;
        if (this.mImpressionListener != null) {
            ImpressionsEmitter.addListener(this.mImpressionListener);
        }
    }

    @Override
    public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        Interstitial interstitial = Common.get(this.mInterstitials, adUnitId(placement));
        // Asks MoPub whether the ad is ready, so the result follows MoPub's state and not a flag
        // kept here.
        return interstitial != null && interstitial.ad.isReady();
    }

    @Override
    public void load(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("INTERSTITIAL.LOAD", "l", SDK_MOPUB, "placement", placement);
        String adUnitId = adUnitId(placement);
        if (TextUtils.isEmpty(adUnitId)) {
            fail(placement, PLACEMENT_STATUS_LOAD_STARTED, new IllegalArgumentException(LOGGING_EXCEPTION_NO_MAPPING + placement));
        } else if (!AdapterUtil.isEnabled(this.mKillSwitch.moPubEnabled)) {
            AdapterUtil.showDebugMessage(this.mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_LOAD_KILLSWITCH_INTERSTITIAL);
            fail(placement, PLACEMENT_STATUS_LOAD_FINISHED, new Exception(ADNETWORK_STATUS_LOAD_KILLSWITCH_INTERSTITIAL));
        } else if (isLoaded(adType, placement, extra)) {
            this.mInterstitials.get(adUnitId).placement = placement;
            event(placement, PLACEMENT_STATUS_LOAD_FINISHED, null);
        } else {
            // A not-ready entry is destroyed before a new one replaces it. This includes one still
            // loading, so a second load during a request restarts it, and at most one ad per unit
            // is kept.
            Interstitial old = this.mInterstitials.remove(adUnitId);
            if (old != null) {
                old.ad.destroy();
            }
            // Built on the caller's thread with whatever activity the getter returns now.
            Interstitial interstitial = new Interstitial(new MoPubInterstitial(Common.call(this.mActivityGetter), adUnitId), placement);
            Map<String, Object> localExtras = Common.createMap();
            localExtras.put(MEDIATION_KILL_SWITCH, this.mKillSwitch);
            localExtras.put(MEDIATION_DEBUG_SETTINGS, this.mDebugSettings);
            localExtras.put(MEDIATION_CUSTOM_SETTINGS, this.mCustomSettings);
            interstitial.ad.setLocalExtras(localExtras);
            interstitial.ad.setInterstitialAdListener(interstitial);
            // Put in the map before load, so a failure callback that arrives at once finds its
            // entry to remove.
            this.mInterstitials.put(adUnitId, interstitial);
            event(placement, PLACEMENT_STATUS_LOAD_STARTED, null);
            AdapterUtil.showDebugMessage(this.mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_REQUEST_INTERSTITAL);
            interstitial.ad.load();
        }
    }

    @Override
    public void show(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("INTERSTITIAL.SHOW", "l", SDK_MOPUB, "placement", placement);
        String adUnitId = adUnitId(placement);
        if (TextUtils.isEmpty(adUnitId)) {
            fail(placement, PLACEMENT_STATUS_SHOW_STARTED, new IllegalArgumentException(LOGGING_EXCEPTION_NO_MAPPING + placement));
        } else if (!isLoaded(adType, placement, extra)) {
            fail(placement, PLACEMENT_STATUS_SHOW_STARTED, new IllegalStateException(LOGGING_EXCEPTION_NOT_READY));
        } else {
            Interstitial interstitial = this.mInterstitials.get(adUnitId);
            // Set before show, so showStarted, click and showFinished from this showing carry this
            // placement.
            interstitial.placement = placement;
            AdapterUtil.broadcastNetworkIntent(context(), SDK_MOPUB);
            AdapterUtil.showDebugMessage(this.mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_SHOW_INTERSTITAL);
            // A false return means MoPub did not display the ad and is reported as a showStarted
            // failure; success is reported by onInterstitialShown.
            if (!interstitial.ad.show()) {
                fail(placement, PLACEMENT_STATUS_SHOW_STARTED, new Exception(LOGGING_EXCEPTION_FAILED_TO_SHOW + placement));
            }
        }
    }

    @Override
    public void destroy() {
        this.mListener.set(NullAdvertisingListener.INSTANCE);
        if (this.mImpressionListener != null) {
            ImpressionsEmitter.removeListener(this.mImpressionListener);
        }
        for (Interstitial interstitial : this.mInterstitials.values()) {
            interstitial.ad.destroy();
        }
        // Cleared after every ad has been destroyed, so later isLoaded calls return false.
        this.mInterstitials.clear();
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        this.mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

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

    /**
     * Does nothing: an entry is only dropped on load failure, on replacement by load, or by
     * destroy.
     */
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
        // An unmapped placement falls back to mDefaultAdUnitId, which may be null or empty.
        return Common.get(this.mPlacementToAdUnitId, placement, this.mDefaultAdUnitId);
    }

    private Context context() {
        // Calls the activity getter on every use; the application context is used for toasts and
        // the network broadcast.
        return Common.call(this.mActivityGetter).getApplicationContext();
    }

    private void fail(String placement, String status, Exception e) {
        // The log tag uses LOAD when the status string begins with "load" and SHOW otherwise.
        this.mLog.e("INTERSTITIAL." + (status.startsWith("load") ? "LOAD" : "SHOW") + ".ERROR", "l", SDK_MOPUB, "placement", placement, "e", e);
        event(placement, status, e);
    }

    private void event(String placement, String status, Throwable error) {
        // Events without revenue; only onInterstitialShown passes one.
        event(placement, status, error, null);
    }

    /** Every event gets its own extra: the receiver may write into it. */
    private void event(String placement, String status, Throwable error, Double revenue) {
        Map<String, Object> extra = Common.createMap();
        extra.put(MEDIATION_NETWORK, SDK_MOPUB);
        if (revenue != null) {
            // Left out when there is no revenue, so receivers only see the key on showStarted
            // events that have one.
            extra.put("publisher_revenue", revenue);
        }
        this.mListener.get().onPlacementEvent(new PlacementEvent(ADVERTISEMENT_TYPE_INTERSTITIAL, placement, status, error, extra));
    }

    /**
     * One MoPub interstitial and the app placement its events are reported under.
     */
    private class Interstitial implements MoPubInterstitial.InterstitialAdListener {
        final MoPubInterstitial ad;
        /**
         * Changed by load and show on caller threads and read in MoPub callbacks, hence volatile.
         */
        volatile String placement;

        Interstitial(MoPubInterstitial ad, String placement) {
            this.ad = ad;
            this.placement = placement;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            AdapterUtil.showDebugMessage(mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_LOAD_FINISHED_INTERSTITAL);
            // Sent each time MoPub reports a load, even if this ad was already reported loaded.
            event(this.placement, PLACEMENT_STATUS_LOAD_FINISHED, null);
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            AdapterUtil.showDebugMessage(mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_LOAD_ERROR_INTERSTITAL);
            // The two-argument remove only deletes the entry if it still maps to this wrapper, so
            // a replacement already stored by a newer load stays.
            mInterstitials.remove(interstitial.getAdUnitId(), this);
            // Destroyed after removal, so isLoaded can no longer reach this ad.
            interstitial.destroy();
            fail(this.placement, PLACEMENT_STATUS_LOAD_FINISHED, new Exception(LOGGING_EXCEPTION_FAILED_TO_LOAD + errorCode));
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            // remove reads and clears the stored revenue in one step, so each value is reported
            // once; with none stored it returns null and the key is omitted. Example: an
            // impression of 0.02 for unit U is stored, then this showStarted carries
            // publisher_revenue 0.02 and U's entry is gone.
            event(this.placement, PLACEMENT_STATUS_SHOW_STARTED, null, mRevenues.remove(interstitial.getAdUnitId()));
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            event(this.placement, PLACEMENT_STATUS_CLICKED, null);
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            // The entry stays in the map; a later load replaces it only if MoPub no longer reports
            // the ad ready.
            event(this.placement, PLACEMENT_STATUS_SHOW_FINISHED, null);
        }
    }
}
