/*
 * Keeps one banner per MoPub ad unit in a concurrent map, so placements that resolve to the same
 * unit share one view. load registers a Banner, then builds and loads its MoPubView on the UI
 * thread. The Banner, as MoPub's listener, marks itself loaded and reports loadFinished once, or
 * removes and destroys itself on failure. show and discard then move that view into or out of the
 * activity's content on the UI thread. Each status goes out as a PlacementEvent to the current
 * listener. A load must finish before show succeeds; destroy silences the listener before tearing
 * down every view.
 */
package csdk.gluads.mopub;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mopub.mobileads.AdapterUtil;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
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
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import static csdk.gluads.Consts.*;

/**
 * Adapts MoPub banners to IAdvertising. A load builds the banner view of the placement's ad unit;
 * a show puts it, the configured height tall, at the top, bottom or center of the activity's
 * content (extra "bannerSlot", bottom by default); discard takes it away.
 */
public class MoPubBannerManager implements IAdvertising {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    private final Callable<Activity> mActivityGetter;
    private final Map<String, String> mPlacementToAdUnitId = Common.createMap();
    private final String mDefaultAdUnitId;
    /**
     * Layout height of the view in show; the width always fills the content.
     */
    private final int mPixelHeight;
    private final KillSwitch mKillSwitch;
    private final DebugSettings mDebugSettings;
    private final CustomSettings mCustomSettings;
    /**
     * Keyed by ad unit id, not placement, because the impression listener and onBannerFailed only
     * know the id MoPub reports.
     */
    private final Map<String, Banner> mBanners = new ConcurrentHashMap<>();
    private final ImpressionListener mImpressionListener;
    /**
     * Never holds null: setAdvertisingListener and destroy put in the null-object listener, so
     * event calls it without a check.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);

    public MoPubBannerManager(Callable<Activity> activityGetter, Map<String, String> placementToAdUnitId, String defaultAdUnitId, int pixelHeight, KillSwitch killSwitch, DebugSettings debugSettings, CustomSettings customSettings, boolean includeImpressionData) {
        this.mActivityGetter = activityGetter;
        // Entries are copied into this class's own map, so later changes to the caller's map do
        // not change the mapping.
        this.mPlacementToAdUnitId.putAll(placementToAdUnitId);
        this.mDefaultAdUnitId = defaultAdUnitId;
        this.mPixelHeight = pixelHeight;
        this.mKillSwitch = killSwitch;
        this.mDebugSettings = debugSettings;
        this.mCustomSettings = customSettings;
        // Each impression of a shown banner (one per refresh) goes out as a showStarted carrying
        // the revenue; AdvertisingImpl passes these to the bus only.
        this.mImpressionListener = includeImpressionData ? new ImpressionListener() {
            @Override
            public void onImpression(String adUnitId, ImpressionData impressionData) {
                // The emitter reports impressions of every MoPub ad in the app; only ad units with
                // a banner here produce an event.
                Banner banner = mBanners.get(adUnitId);
                if (banner != null && impressionData != null && impressionData.getPublisherRevenue() != null) {
                    event(banner.placement, PLACEMENT_STATUS_SHOW_STARTED, null, impressionData.getPublisherRevenue());
                }
            }
        } : null;
        if (this.mImpressionListener != null) {
            // Registered on a static emitter, so it stays registered until destroy removes it.
            ImpressionsEmitter.addListener(this.mImpressionListener);
        }
    }

    @Override
    public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        // An unmapped placement resolves to the default ad unit, so it reports the state of the
        // default unit's banner.
        Banner banner = Common.get(this.mBanners, adUnitId(placement));
        return banner != null && banner.loaded;
    }

    @Override
    public void load(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("BANNER.LOAD", "l", SDK_MOPUB, "placement", placement);
        final String adUnitId = adUnitId(placement);
        // Empty when the placement has no mapping and the default ad unit is also null or empty.
        if (TextUtils.isEmpty(adUnitId)) {
            fail(placement, PLACEMENT_STATUS_LOAD_STARTED, new IllegalArgumentException(LOGGING_EXCEPTION_NO_MAPPING + placement));
            return;
        }
        // With MoPub switched off, the load fails as loadFinished with an error, and no
        // loadStarted is sent.
        if (!AdapterUtil.isEnabled(this.mKillSwitch.moPubEnabled)) {
            AdapterUtil.showDebugMessage(this.mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_LOAD_KILLSWITCH_BANNER);
            fail(placement, PLACEMENT_STATUS_LOAD_FINISHED, new Exception(ADNETWORK_STATUS_LOAD_KILLSWITCH_BANNER));
            return;
        }
        Banner banner = this.mBanners.get(adUnitId);
        if (banner != null) {
            // Loaded: done at once. Still loading: its result is reported under this placement.
            banner.placement = placement;
            if (banner.loaded) {
                event(placement, PLACEMENT_STATUS_LOAD_FINISHED, null, null);
            }
            return;
        }
        // Put in the map before the view exists, so a repeated load during the UI-thread hop finds
        // this entry and does not start a second request.
        final Banner newBanner = new Banner(placement);
        this.mBanners.put(adUnitId, newBanner);
        event(placement, PLACEMENT_STATUS_LOAD_STARTED, null, null);
        // The MoPubView is a view, so it is created and loaded on the UI thread; until this task
        // runs, newBanner.view is null.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                MoPubView view = new MoPubView(Common.call(mActivityGetter));
                view.setAdUnitId(adUnitId);
                Map<String, Object> localExtras = Common.createMap();
                localExtras.put(MEDIATION_KILL_SWITCH, mKillSwitch);
                localExtras.put(MEDIATION_DEBUG_SETTINGS, mDebugSettings);
                localExtras.put(MEDIATION_CUSTOM_SETTINGS, mCustomSettings);
                view.setLocalExtras(localExtras);
                view.setBannerAdListener(newBanner);
                // Set before loadAd, so a load callback that arrives at once and a later show or
                // remove can find the view.
                newBanner.view = view;
                view.loadAd();
            }
        });
    }

    @Override
    public void show(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("BANNER.SHOW", "l", SDK_MOPUB, "placement", placement);
        String adUnitId = adUnitId(placement);
        final Banner banner = Common.get(this.mBanners, adUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            fail(placement, PLACEMENT_STATUS_SHOW_STARTED, new IllegalArgumentException(LOGGING_EXCEPTION_NO_MAPPING + placement));
        } else if (banner == null || !banner.loaded) {
            fail(placement, PLACEMENT_STATUS_SHOW_STARTED, new IllegalStateException(LOGGING_EXCEPTION_NOT_READY));
        } else {
            banner.placement = placement;
            // For example, a slot equal to SDK_BANNER_POSITION_TOP gives TOP|CENTER_HORIZONTAL,
            // and the center constant gives CENTER. Any other value, or none, gives
            // BOTTOM|CENTER_HORIZONTAL.
            String slot = ConfigUtil.getString(extra, SDK_BANNER_SLOT, SDK_BANNER_POSITION_BOTTOM);
            final int gravity = SDK_BANNER_POSITION_TOP.equals(slot) ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
                    : SDK_BANNER_POSITION_CENTER.equals(slot) ? Gravity.CENTER : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            AdapterUtil.broadcastNetworkIntent(context(), SDK_MOPUB);
            AdapterUtil.showDebugMessage(this.mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_SHOW_BANNER);
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Detaching first lets a repeated show move the banner to a new slot or
                    // activity. Without it, addView throws because the view already has a parent.
                    detach(banner.view);
                    event(banner.placement, PLACEMENT_STATUS_SHOW_STARTED, null, null);
                    ViewGroup content = Common.call(mActivityGetter).findViewById(android.R.id.content);
                    // The width fills the content, the height is mPixelHeight, and the chosen
                    // gravity picks the edge.
                    content.addView(banner.view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mPixelHeight, gravity));
                }
            });
        }
    }

    @Override
    public void discard(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("BANNER.DISCARD", "l", SDK_MOPUB, "placement", placement);
        Banner banner = Common.get(this.mBanners, adUnitId(placement));
        if (banner != null) {
            // Taken out of the map at once, so isLoaded turns false and a following load builds a
            // new view, while the old view is torn down later on the UI thread.
            this.mBanners.remove(adUnitId(placement));
            AdapterUtil.showDebugMessage(this.mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_DISCARD_BANNER);
            remove(banner);
        }
    }

    @Override
    public void destroy() {
        // Swapped first, so the showFinished events that remove posts for visible banners go to
        // the null listener.
        this.mListener.set(NullAdvertisingListener.INSTANCE);
        if (this.mImpressionListener != null) {
            ImpressionsEmitter.removeListener(this.mImpressionListener);
        }
        for (Banner banner : this.mBanners.values()) {
            remove(banner);
        }
        // Cleared right away; the removal tasks already hold their Banner objects.
        this.mBanners.clear();
    }

    /** Takes the banner's view off the screen (showFinished if it was there) and destroys it. */
    private void remove(final Banner banner) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // view is still null if the banner was dropped before load's UI-thread task ran;
                // then there is nothing to detach or destroy.
                if (banner.view != null) {
                    boolean shown = detach(banner.view);
                    banner.view.destroy();
                    // showFinished is only sent for a view that was actually on screen, so
                    // discarding a banner that was never shown is silent.
                    if (shown) {
                        event(banner.placement, PLACEMENT_STATUS_SHOW_FINISHED, null, null);
                    }
                }
            }
        });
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
        // An unmapped placement gets mDefaultAdUnitId, which may itself be null or empty.
        return Common.get(this.mPlacementToAdUnitId, placement, this.mDefaultAdUnitId);
    }

    private Context context() {
        // Calls the activity getter on every use; the application context is used for debug toasts
        // and the network broadcast.
        return Common.call(this.mActivityGetter).getApplicationContext();
    }

    /** Takes the view off the screen; true if it was there. */
    private static boolean detach(MoPubView view) {
        // A view that has no parent, or whose parent is not a ViewGroup, counts as not shown and
        // is left alone.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
            return true;
        }
        return false;
    }

    private void fail(String placement, String status, Exception e) {
        // The log tag uses LOAD when the status string begins with "load" and SHOW otherwise.
        this.mLog.e("BANNER." + (status.startsWith("load") ? "LOAD" : "SHOW") + ".ERROR", "l", SDK_MOPUB, "placement", placement, "e", e);
        event(placement, status, e, null);
    }

    /** Every event gets its own extra: the receiver may write into it. */
    private void event(String placement, String status, Throwable error, Double revenue) {
        Map<String, Object> extra = Common.createMap();
        extra.put(MEDIATION_NETWORK, SDK_MOPUB);
        if (revenue != null) {
            // In this class only impression events pass a revenue, so only those carry this key.
            extra.put("publisher_revenue", revenue);
        }
        this.mListener.get().onPlacementEvent(new PlacementEvent(ADVERTISEMENT_TYPE_BANNER, placement, status, error, extra));
    }

    /**
     * One banner view and the app placement its events are reported under.
     */
    private class Banner implements MoPubView.BannerAdListener {
        /**
         * Written from caller threads, the UI thread and MoPub callbacks, hence volatile; the
         * three fields are not updated together as a unit.
         */
        volatile MoPubView view;
        volatile String placement;
        volatile boolean loaded;

        Banner(String placement) {
            this.placement = placement;
        }

        @Override
        public void onBannerLoaded(MoPubView banner) {
            // Later load callbacks for the same view, such as those on refresh, are ignored, so
            // loadFinished goes out once per Banner.
            if (!this.loaded) {
                this.loaded = true;
                event(this.placement, PLACEMENT_STATUS_LOAD_FINISHED, null, null);
            }
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            AdapterUtil.showDebugMessage(mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_LOAD_ERROR_BANNER);
            // The two-argument remove deletes the entry only if it still maps to this Banner, so a
            // newer banner for the same unit stays in place.
            mBanners.remove(banner.getAdUnitId(), this);
            // Taken off the screen in case it was shown, then destroyed; the failure is reported
            // as loadFinished with an error.
            detach(banner);
            banner.destroy();
            fail(this.placement, PLACEMENT_STATUS_LOAD_FINISHED, new Exception(LOGGING_EXCEPTION_FAILED_TO_LOAD + errorCode));
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            AdapterUtil.showDebugMessage(mDebugSettings.isToastEnabled, context(), ADNETWORK_STATUS_CLICK_BANNER);
            // Reported under the placement that last loaded or showed this banner.
            event(this.placement, PLACEMENT_STATUS_CLICKED, null, null);
        }
    }
}
