/*
 * Turns survey-wall calls into Tapjoy placement requests keyed by app placement. A load needs a
 * mapped Tapjoy placement name and a non-empty user id, set directly or derived from GEMS data. It
 * creates a TJPlacement with a PlacementListener and stores it in mPlacements. show opens only a
 * placement whose content is ready, and the loading screen it raises stays up until Tapjoy reports
 * the wall on screen. A failed request or a dismissed wall removes the stored placement, so
 * isLoaded turns false and a new load is needed. Unlike the offer wall, nothing here waits for the
 * Tapjoy connection.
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
 * Adapts a Tapjoy placement to the survey wall of IAdvertising. App placement names map to Tapjoy
 * placement names, and unmapped names use the default. Like the TapResearch survey wall, a load
 * needs a user id, and the loading screen stays up until the wall opens.
 */
public class TapjoySurveyWallManager implements IAdvertising {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    private final Map<String, String> mPlacementToTJPlacement = Common.createMap();
    private final String mDefaultPlacement;
    private final LoadingScreen mLoadingScreen;
    private final Context mApplicationContext;
    /**
     * Holds the latest request per app placement. Entries are removed with remove(key, value), so
     * an old request's callbacks leave a newer entry in place.
     */
    private final Map<String, TJPlacement> mPlacements = new ConcurrentHashMap<>();
    /**
     * Null whenever no usable id is set; load refuses to request without one.
     */
    private final AtomicReference<String> mUserIdentifier = new AtomicReference<>(null);
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);

    public TapjoySurveyWallManager(Callable<Activity> activity, Map<String, String> placementToTJPlacement, String defaultPlacement, LoadingScreen loadingScreen) {
        this.mPlacementToTJPlacement.putAll(placementToTJPlacement);
        this.mDefaultPlacement = defaultPlacement;
        this.mLoadingScreen = loadingScreen;
        this.mApplicationContext = Common.call(activity).getApplicationContext();
    }

    @Override
    public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        TJPlacement tjPlacement = Common.get(this.mPlacements, placement);
        return tjPlacement != null && tjPlacement.isContentReady();
    }

    @Override
    public void load(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("SURVEY_WALL.LOAD", "l", SDK_TAPJOY, "placement", placement);
        // Unmapped placements use the default name; if that name is empty, the load fails.
        String tjPlacementName = Common.get(this.mPlacementToTJPlacement, placement, this.mDefaultPlacement);
        if (TextUtils.isEmpty(tjPlacementName)) {
            fail(placement, PLACEMENT_STATUS_LOAD_STARTED, new IllegalArgumentException(LOGGING_EXCEPTION_NO_MAPPING + placement));
        } else if (TextUtils.isEmpty(this.mUserIdentifier.get())) {
            fail(placement, PLACEMENT_STATUS_LOAD_STARTED, new IllegalArgumentException(LOGGING_EXCEPTION_NO_USERID));
        } else if (isLoaded(adType, placement, extra)) {
            event(placement, PLACEMENT_STATUS_LOAD_FINISHED, null);
        } else {
            event(placement, PLACEMENT_STATUS_LOAD_STARTED, null);
            TJPlacement tjPlacement = Tapjoy.getPlacement(tjPlacementName, new PlacementListener(placement));
            // Stored before requestContent, so isLoaded and show can find it once content is
            // ready.
            this.mPlacements.put(placement, tjPlacement);
            tjPlacement.requestContent();
        }
    }

    @Override
    public void show(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        this.mLog.d("SURVEY_WALL.SHOW", "l", SDK_TAPJOY, "placement", placement);
        if (!isLoaded(adType, placement, extra)) {
            // The loading screen is taken down on this path too, even though this path never
            // raised it.
            this.mLoadingScreen.dismiss();
            // A show never starts a request; a placement not yet loaded simply fails.
            fail(placement, PLACEMENT_STATUS_SHOW_STARTED, new IllegalArgumentException(LOGGING_EXCEPTION_NOT_READY));
        } else {
            // Stays up until onContentShow takes it down.
            this.mLoadingScreen.show();
            AdvertisingUtil.broadcastNetworkIntent(this.mApplicationContext, SDK_TAPJOY);
            // Reached only after isLoaded found the entry.
            this.mPlacements.get(placement).showContent();
        }
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
        this.mLog.d("SURVEY_WALL.UPDATE.USER_ID", "l", SDK_TAPJOY, "userId", userIdentifier);
        if (TextUtils.isEmpty(userIdentifier)) {
            // Only the stored id is cleared; Tapjoy keeps whatever id it was given before.
            this.mUserIdentifier.set(null);
        } else {
            Tapjoy.setUserID(userIdentifier);
            this.mUserIdentifier.set(userIdentifier);
        }
    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra) {
        // The encoded GEMS data replaces the user id; if the encoded value is empty, the stored id
        // is cleared and loads fail.
        setUserIdentifier(GemsDataUtil.base64Encode(gemsData), null);
    }

    @Override
    public void destroy() {
        // Only the listener is reset; stored placements remain, so isLoaded can still report true.
        this.mListener.set(NullAdvertisingListener.INSTANCE);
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
        // The survey wall grants no reward through this manager.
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

    private void fail(String placement, String status, Exception e) {
        // Statuses starting with "load" are logged under LOAD and all others under SHOW.
        this.mLog.e("SURVEY_WALL." + (status.startsWith("load") ? "LOAD" : "SHOW") + ".ERROR", "l", SDK_TAPJOY, "placement", placement, "e", e);
        event(placement, status, e);
    }

    private void event(String placement, String status, Throwable error) {
        Map<String, Object> extra = Common.createMap();
        extra.put(MEDIATION_NETWORK, SDK_TAPJOY);
        // Every event is reported with the survey-wall ad type, whatever adType the caller passed.
        this.mListener.get().onPlacementEvent(new PlacementEvent(ADVERTISEMENT_TYPE_SURVEY_WALL, placement, status, error, extra));
    }

    /**
     * Reports one request and the wall of an app placement.
     */
    private class PlacementListener implements TJPlacementListener {
        private final String mAppPlacement;

        PlacementListener(String placement) {
            this.mAppPlacement = placement;
        }

        @Override
        public void onRequestSuccess(TJPlacement placement) {
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            // Removed only if the map still holds this request, so isLoaded turns false for it.
            mPlacements.remove(this.mAppPlacement, placement);
            // Requests come only from load, so a failure is always reported as loadFinished
            // carrying an error.
            fail(this.mAppPlacement, PLACEMENT_STATUS_LOAD_FINISHED, new Exception(LOGGING_EXCEPTION_FAILED_TO_LOAD + error.message));
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            // Only reports readiness; opening the wall waits for a separate show call.
            event(this.mAppPlacement, PLACEMENT_STATUS_LOAD_FINISHED, null);
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            // Takes down the loading screen that show raised, now that the wall is on screen.
            mLoadingScreen.dismiss();
            event(this.mAppPlacement, PLACEMENT_STATUS_SHOW_STARTED, null);
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            // Removed on dismiss, so the next show fails until the placement is loaded again.
            mPlacements.remove(this.mAppPlacement, placement);
            event(this.mAppPlacement, PLACEMENT_STATUS_SHOW_FINISHED, null);
        }
    }
}
