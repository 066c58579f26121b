/*
 * Turns offer-wall calls into Tapjoy placement requests. TapjoyConnectState reports connection
 * changes through onConnectStateChanged. Until Tapjoy is connected or a connect has ended,
 * requests wait in mPending and are replayed when the connect ends. Each request creates a
 * TJPlacement, stored in mPlacements under the app placement, with a PlacementListener that
 * remembers whether the request was for a show. That listener turns Tapjoy callbacks into
 * placement events, and removes the stored placement when a request fails or the wall is
 * dismissed. A show raises the loading screen, which showContent or a failed request takes down.
 */
package csdk.gluads.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import static csdk.gluads.Consts.*;

/**
 * Adapts the Tapjoy offer wall to IAdvertising. App placement names map to Tapjoy placement
 * names, and unmapped names use the default. A show puts up the loading screen, waits for Tapjoy
 * to connect if it is still connecting, requests the wall and shows it when its content is ready.
 */
public class TapjoyOfferWallManager implements IAdvertising, TapjoyConnectState.Listener {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    private final Map<String, String> mPlacementToTJPlacement = Common.createMap();
    private final String mDefaultPlacement;
    private final LoadingScreen mLoadingScreen;
    /**
     * Taken once at construction, so the constructor needs the activity getter to work.
     */
    private final Context mApplicationContext;
    /** The requested placement per app placement. */
    private final Map<String, TJPlacement> mPlacements = new ConcurrentHashMap<>();
    /** Requests waiting for the connection, per app placement: true to show once ready. */
    private final Map<String, Boolean> mPending = new ConcurrentHashMap<>();
    /**
     * Turns true when any connect ends, whether it succeeded or not; after that, requests go out
     * even if Tapjoy is not connected.
     */
    private volatile boolean mConnectFinished;
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);

    public TapjoyOfferWallManager(Callable<Activity> activity, Map<String, String> placementToTJPlacement, String defaultPlacement, LoadingScreen loadingScreen) {
        this.mPlacementToTJPlacement.putAll(placementToTJPlacement);
        this.mDefaultPlacement = defaultPlacement;
        this.mLoadingScreen = loadingScreen;
        this.mApplicationContext = Common.call(activity).getApplicationContext();
    }

    @Override
    public void onConnectStateChanged(boolean connecting) {
        this.mLog.d("OFFER_WALL.CONNECT", "l", SDK_TAPJOY, "connecting", connecting);
        // A connect starting changes nothing; only its end replays the waiting requests.
        if (!connecting) {
            // Set before the replay; otherwise request() could see Tapjoy still not connected,
            // after a failed connect, and queue the requests again.
            this.mConnectFinished = true;
            for (String placement : this.mPending.keySet()) {
                // remove() returns null if the entry is already gone, so the entry is requested by
                // whichever caller took it.
                Boolean show = this.mPending.remove(placement);
                if (show != null) {
                    request(placement, show);
                }
            }
        }
    }

    @Override
    public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        TJPlacement tjPlacement = Common.get(this.mPlacements, placement);
        // A placement counts as loaded only if it was requested and Tapjoy reports its content
        // ready.
        return tjPlacement != null && tjPlacement.isContentReady();
    }

    @Override
    public void load(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("OFFER_WALL.LOAD", "l", SDK_TAPJOY, "placement", placement);
        if (TextUtils.isEmpty(tjPlacement(placement))) {
            fail(placement, PLACEMENT_STATUS_LOAD_STARTED, new IllegalArgumentException(LOGGING_EXCEPTION_NO_MAPPING + placement));
        } else if (isLoaded(adType, placement, extra)) {
            event(placement, PLACEMENT_STATUS_LOAD_FINISHED, null);
        } else {
            event(placement, PLACEMENT_STATUS_LOAD_STARTED, null);
            request(placement, false);
        }
    }

    @Override
    public void show(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("OFFER_WALL.SHOW", "l", SDK_TAPJOY, "placement", placement);
        if (TextUtils.isEmpty(tjPlacement(placement))) {
            fail(placement, PLACEMENT_STATUS_SHOW_STARTED, new IllegalArgumentException(LOGGING_EXCEPTION_NO_MAPPING + placement));
            return;
        }
        // Raised before the readiness check; showContent or a failed request takes it down again.
        this.mLoadingScreen.show();
        if (isLoaded(adType, placement, extra)) {
            showContent(placement);
        } else {
            // Sent with show set, so onContentReady opens the wall instead of reporting
            // loadFinished.
            request(placement, true);
        }
    }

    /** Requests the wall now, or once Tapjoy has connected; show = show it when ready. */
    private void request(String placement, boolean show) {
        if (!Tapjoy.isConnected() && !this.mConnectFinished) {
            Boolean pending = this.mPending.get(placement);
            // Example: load and then show while connecting leaves true. Show and then load also
            // leaves true, so a later load never cancels a waiting show.
            this.mPending.put(placement, show || (pending != null && pending));
            return;
        }
        TJPlacement tjPlacement = Tapjoy.getPlacement(tjPlacement(placement), new PlacementListener(placement, show));
        // Stored before requestContent, so showContent can find the placement when the
        // content-ready callback arrives.
        this.mPlacements.put(placement, tjPlacement);
        tjPlacement.requestContent();
    }

    private void showContent(String placement) {
        // The loading screen is taken down before the wall opens.
        this.mLoadingScreen.dismiss();
        AdvertisingUtil.broadcastNetworkIntent(this.mApplicationContext, SDK_TAPJOY);
        // Expects the entry to be present, which holds when it is called from show after isLoaded
        // or from onContentReady.
        this.mPlacements.get(placement).showContent();
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
        // Empty ids are ignored, and whatever id Tapjoy already holds stays set.
        if (!TextUtils.isEmpty(userIdentifier)) {
            Tapjoy.setUserID(userIdentifier);
        }
    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra) {
        // As for the survey wall: the GEMS data, encoded, is the user id.
        setUserIdentifier(GemsDataUtil.base64Encode(gemsData), null);
    }

    @Override
    public void destroy() {
        this.mListener.set(NullAdvertisingListener.INSTANCE);
        // With nothing pending, a connect that ends later replays nothing. Clearing the placements
        // makes isLoaded false, but callbacks of requests already sent still arrive and go to the
        // null listener.
        this.mPending.clear();
        this.mPlacements.clear();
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
    public void discard(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
    }

    @Override
    public Reward getReward(@NonNull String adType, @NonNull String placement) {
        // The offer wall grants no reward through this manager.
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

    private String tjPlacement(String placement) {
        // If the default is empty, unmapped placements make load and show fail.
        return Common.get(this.mPlacementToTJPlacement, placement, this.mDefaultPlacement);
    }

    private void fail(String placement, String status, Exception e) {
        // Statuses starting with "load" are logged under LOAD and all others under SHOW.
        this.mLog.e("OFFER_WALL." + (status.startsWith("load") ? "LOAD" : "SHOW") + ".ERROR", "l", SDK_TAPJOY, "placement", placement, "e", e);
        event(placement, status, e);
    }

    private void event(String placement, String status, Throwable error) {
        Map<String, Object> extra = Common.createMap();
        extra.put(MEDIATION_NETWORK, SDK_TAPJOY);
        // Every event is reported with the offer-wall ad type, whatever adType the caller passed.
        this.mListener.get().onPlacementEvent(new PlacementEvent(ADVERTISEMENT_TYPE_OFFER_WALL, placement, status, error, extra));
    }

    /**
     * Reports one request of an app placement: loadFinished, or for a show the wall itself.
     */
    private class PlacementListener implements TJPlacementListener {
        private final String mAppPlacement;
        /**
         * Fixed when the request is made, and decides what content-ready and failure mean for this
         * request.
         */
        private final boolean mShow;

        PlacementListener(String placement, boolean show) {
            this.mAppPlacement = placement;
            this.mShow = show;
        }

        @Override
        public void onRequestSuccess(TJPlacement placement) {
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            // Removed only if the map still holds this request's placement, so a newer request's
            // entry survives.
            mPlacements.remove(this.mAppPlacement, placement);
            if (this.mShow) {
                mLoadingScreen.dismiss();
            }
            // A failed show request is reported as showStarted and a failed load as loadFinished,
            // with Tapjoy's error message added.
            fail(this.mAppPlacement, this.mShow ? PLACEMENT_STATUS_SHOW_STARTED : PLACEMENT_STATUS_LOAD_FINISHED,
                    new Exception((this.mShow ? LOGGING_EXCEPTION_FAILED_TO_SHOW : LOGGING_EXCEPTION_FAILED_TO_LOAD) + error.message));
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            if (this.mShow) {
                // A show request opens the wall as soon as content is ready, without a separate
                // loadFinished event.
                showContent(this.mAppPlacement);
            } else {
                event(this.mAppPlacement, PLACEMENT_STATUS_LOAD_FINISHED, null);
            }
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            // showStarted is sent only when Tapjoy actually displays the wall.
            event(this.mAppPlacement, PLACEMENT_STATUS_SHOW_STARTED, null);
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            // After a dismiss, isLoaded is false and the wall must be requested again.
            mPlacements.remove(this.mAppPlacement, placement);
            event(this.mAppPlacement, PLACEMENT_STATUS_SHOW_FINISHED, null);
        }
    }
}
