/*
 * Adapts a survey-wall SDK to the IAdvertising interface, so that app placement names drive survey
 * loading and display. Each app placement name maps to an SDK placement ID, or falls back to a
 * default ID. load asks the SDK singleton to initialise that ID, and TapResearchPlacementListener
 * caches the returned TRPlacement once a wall is available. isLoaded and show read that cache, and
 * show gives the placement a TapResearchSurveyListener whose callbacks close the loading screen
 * and report showFinished. Outcomes reach the current IAdvertisingListener as surveyWall
 * PlacementEvents, and load refuses to proceed until a user identifier is set.
 */
package csdk.gluads.tapresearch;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fenlania.sdk.PlacementListener;
import com.fenlania.sdk.SurveyListener;
import com.fenlania.sdk.TRPlacement;
import com.fenlania.sdk.TapResearch;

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

public class TapResearchSurveyWallManager implements IAdvertising {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    /**
     * App placement name to SDK placement ID, copied from the constructor argument. A name absent
     * here resolves to mDefaultPlacementId, but a name mapped explicitly to null resolves to null,
     * because Common.get returns its default only for missing keys.
     */
    private final Map<String, String> mPlacementToTRPlacementId = Common.createMap();
    /**
     * SDK placement ID to the TRPlacement that was reported ready with a wall.
     * TapResearchPlacementListener writes it, load clears the entry for its ID, and isLoaded and
     * show read it. As a ConcurrentHashMap it needs no extra locking between those writers and
     * readers. Common.get shields it from null keys, which ConcurrentHashMap.get would reject with
     * a NullPointerException.
     */
    private final ConcurrentHashMap<String, TRPlacement> mTRPlacementMapping;
    private final String mDefaultPlacementId;

    private final LoadingScreen mLoadingScreen;
    /**
     * Starts as the no-op listener and is never set to null, so calls to
     * mListener.get().onPlacementEvent need no null check.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
    /**
     * Raw identifier last passed to setUserIdentifier, or null. load only checks it for emptiness;
     * the SDK receives the processed form.
     */
    private final AtomicReference<String> mUserIdentifier = new AtomicReference<>(null);
    /**
     * Extra data attached to each PlacementEvent this class sends; it holds only the
     * mediationNetwork entry.
     */
    private final Map<String, Object> mSdkExtra;

    /**
     * When false, setUserIdentifier strips revId and sessionId from the identifier before handing
     * it to the SDK.
     */
    private final boolean mKeepExtraDataFromUserID;
    private final Context mApplicationContext;

    public TapResearchSurveyWallManager(Callable<Activity> activityGetter, Map<String, String> placementToTRPlacementId, String defaultPlacementId, LoadingScreen loadingScreen, boolean keepExtraDataFromUserID) {
        String mediationNetwork = "tapResearch";
        this.mPlacementToTRPlacementId.putAll(placementToTRPlacementId);
        this.mTRPlacementMapping = new ConcurrentHashMap<>();

        this.mSdkExtra = Common.createMap();
        this.mSdkExtra.put("mediationNetwork", mediationNetwork);

        this.mDefaultPlacementId = defaultPlacementId;
        this.mLoadingScreen = loadingScreen;

        // The activity getter runs once, synchronously, and only the application context is kept.
        // Any exception it throws escapes the constructor unchecked, via Common.call.
        Activity act = Common.call(activityGetter);
        this.mApplicationContext = act.getApplicationContext();

        this.mKeepExtraDataFromUserID = keepExtraDataFromUserID;
    }

    /**
     * True only when a TRPlacement is cached for the resolved SDK ID and it still reports a survey
     * wall. Before any load completes the cache is empty, so this returns false. A null resolved
     * ID also yields false, because Common.get returns its default for null keys.
     */
    @Override
    public boolean isLoaded(@NonNull String adType, @NonNull String placementName, @Nullable Map<String, Object> ignored) {
        String tapResearchPlacementId = Common.get(this.mPlacementToTRPlacementId, placementName, this.mDefaultPlacementId);
        TRPlacement trPlacement = Common.get(this.mTRPlacementMapping, tapResearchPlacementId);
        return trPlacement != null && trPlacement.isSurveyWallAvailable();
    }

    /**
     * Checks run in order: placement mapping, then user ID, then cache. Failures before the SDK is
     * called are reported as loadStarted events carrying the exception. An already cached wall is
     * reported at once as loadFinished, with no loadStarted before it.
     */
    @Override
    public void load(@NonNull String adType, @NonNull String placementName, @Nullable Map<String, Object> extra) {
        this.mLog.d("SURVEY_WALL.LOAD", "l", "tapResearch", "placement", placementName);
        String tapResearchPlacementId = Common.get(this.mPlacementToTRPlacementId, placementName, this.mDefaultPlacementId);
        if (TextUtils.isEmpty(tapResearchPlacementId)) {
            IllegalArgumentException e = new IllegalArgumentException("No mapping for " + placementName);
            this.mLog.e("SURVEY_WALL.LOAD.ERROR", "l", "tapResearch", "placement", placementName, "e", e);
            this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placementName, "loadStarted", e, this.mSdkExtra));
            return;
        }

        // A user identifier is a precondition for loading, so setUserIdentifier or
        // internal_setGemsData must run first.
        if (TextUtils.isEmpty(this.mUserIdentifier.get())) {
            IllegalArgumentException e = new IllegalArgumentException("UserId is empty.");
            this.mLog.e("SURVEY_WALL.LOAD.ERROR", "l", "tapResearch", "placement", placementName, "e", e);
            this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placementName, "loadStarted", e, this.mSdkExtra));
            return;
        }
        if (this.isLoaded(adType, placementName, extra)) {
            this.mLog.d("SURVEY_WALL.LOAD.OK", "n", placementName, "l", "tapResearch");
            this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placementName, "loadFinished", null, this.mSdkExtra));
        } else {
            // Drops any stale placement so that isLoaded stays false until the listener stores the
            // fresh one. If the SDK then reports no wall, nothing is added back.
            this.mTRPlacementMapping.remove(tapResearchPlacementId);
            this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placementName, "loadStarted", null, this.mSdkExtra));
            // The result arrives later in TapResearchPlacementListener.onPlacementReady. The
            // listener carries the app placement name, so its events use that name and not the SDK
            // ID.
            TapResearch.getInstance().initPlacement(tapResearchPlacementId, new TapResearchSurveyWallManager.TapResearchPlacementListener(placementName));
        }

    }

    /**
     * Both failure branches dismiss the loading screen and emit showStarted with an exception. The
     * success path emits showStarted with no error right after asking the placement to show.
     */
    @Override
    public void show(@NonNull String adType, @NonNull String placementName, @Nullable Map<String, Object> extra) {
        this.mLog.d("SURVEY_WALL.SHOW", "l", "tapResearch", "placement", placementName);
        String trPlacementId = Common.get(this.mPlacementToTRPlacementId, placementName, this.mDefaultPlacementId);
        if (TextUtils.isEmpty(trPlacementId)) {
            this.mLoadingScreen.dismiss();
            IllegalArgumentException e = new IllegalArgumentException("No mapping for " + placementName);
            this.mLog.e("SURVEY_WALL.SHOW.ERROR", "l", "tapResearch", "placement", placementName, "e", e);
            this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placementName, "showStarted", e, this.mSdkExtra));
        } else if (!this.isLoaded(adType, placementName, extra)) {
            this.mLoadingScreen.dismiss();
            IllegalArgumentException e = new IllegalArgumentException("Not ready");
            this.mLog.e("SURVEY_WALL.SHOW.ERROR", "l", "tapResearch", "placement", placementName, "e", e);
            this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placementName, "showStarted", e, this.mSdkExtra));
        } else {
            // The loading screen is posted to the UI thread, so it appears later;
            // TapResearchSurveyListener.onSurveyWallOpened dismisses it.
            Common.runOnUIThread(new Runnable() {
                public void run() {
                    mLoadingScreen.show();
                }
            });
            // Notifies receivers in this process through a local broadcast before the wall is
            // requested.
            AdvertisingUtil.broadcastNetworkIntent(this.mApplicationContext, "tapResearch");
            // Uses the same cached TRPlacement that isLoaded just checked. The new listener
            // reports open and dismiss for this app placement.
            Common.get(this.mTRPlacementMapping, trPlacementId).showSurveyWall(new TapResearchSurveyWallManager.TapResearchSurveyListener(placementName));
            this.mLog.d("SURVEY_WALL.SHOW.START", "n", placementName, "l", "tapResearch");
            this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", placementName, "showStarted", null, this.mSdkExtra));
        }
    }

    /**
     * Nothing to release here; the cached placement stays until the next load for its SDK ID
     * removes it.
     */
    @Override
    public void discard(@NonNull String adType, @NonNull String placementName, @Nullable Map<String, Object> extra) {
    }

    /**
     * Always returns null, since no Reward is tracked for survey walls here.
     */
    @Override
    public Reward getReward(@NonNull String adType, @NonNull String placementName) {
        return null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * A null listener is replaced by the no-op instance, which keeps mListener non-null.
     */
    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        this.mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
    }

    /**
     * Only detaches the listener. Later SDK callbacks still run but notify the no-op instance, and
     * cached placements remain in the map.
     */
    @Override
    public void destroy() {
        this.mListener.set(NullAdvertisingListener.INSTANCE);
    }

    /**
     * An empty or null identifier clears the stored value without telling the SDK, and load then
     * fails until a new one is set. Otherwise the SDK gets the identifier with revId and sessionId
     * stripped, unless mKeepExtraDataFromUserID is set. mUserIdentifier keeps the unmodified
     * string either way.
     */
    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
        this.mLog.d("SURVEY_WALL.UPDATE.USER_ID", "l", "tapResearch", "userId", userIdentifier);
        if (TextUtils.isEmpty(userIdentifier)) {
            this.mUserIdentifier.set(null);
        } else {
            String processedUserIdentifier = !this.mKeepExtraDataFromUserID ? Common.removeRevIDAndSessionIDFromUserID(userIdentifier) : userIdentifier;
            TapResearch.getInstance().setUniqueUserIdentifier(processedUserIdentifier);
            this.mUserIdentifier.set(userIdentifier);
        }
    }

    /**
     * Routes the base64-encoded gems data through setUserIdentifier, so it becomes the SDK user
     * identifier; an empty encoding clears the identifier instead.
     */
    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra) {
        this.mLog.d("SURVEY_WALL.UPDATE.GEMSDATA", "l", "tapResearch", "gemsData", gemsData);
        this.setUserIdentifier(GemsDataUtil.base64Encode(gemsData), null);
    }

    @Override
    public void onAdvertisementImpression(@NonNull String adType, @NonNull String placementName, @Nullable Map<String, Object> ignored) {
    }

    @Override
    public void onAdvertisementClick(@NonNull String adType, @NonNull String placementName, @Nullable Map<String, Object> ignored) {
    }

    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> adsFrequencyRules) {
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> rewardMapping) {
    }

    /**
     * Created for one show call and bound to the app placement name that its events report.
     */
    private class TapResearchSurveyListener implements SurveyListener {
        private final String mAppPlacement;

        TapResearchSurveyListener(String placement) {
            this.mAppPlacement = placement;
        }

        /**
         * Dismissal ends a show and is reported as showFinished with no error.
         */
        public void onSurveyWallDismissed() {
            TapResearchSurveyWallManager.this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", this.mAppPlacement, "showFinished", null, TapResearchSurveyWallManager.this.mSdkExtra));
        }

        /**
         * Opening the wall ends the loading screen that show started.
         */
        public void onSurveyWallOpened() {
            TapResearchSurveyWallManager.this.mLoadingScreen.dismiss();
        }
    }

    /**
     * Receives the result of initPlacement for one load call, under the app placement name that
     * started it.
     */
    private class TapResearchPlacementListener implements PlacementListener {
        private final String mAppPlacement;

        TapResearchPlacementListener(String placement) {
            this.mAppPlacement = placement;
        }

        /**
         * There are three outcomes, each reported as loadFinished. If the SDK is not ready, the
         * event carries an error. If a wall is available, the placement is cached under
         * getPlacementIdentifier, which must equal the mapped ID for isLoaded to find it. If there
         * is no wall, the error uses the SDK's message. Only the available case touches the cache.
         */
        public void onPlacementReady(TRPlacement trPlacement) {
            if (trPlacement.getPlacementCode() != TRPlacement.PLACEMENT_CODE_SDK_NOT_READY) {
                if (trPlacement.isSurveyWallAvailable()) {
                    TapResearchSurveyWallManager.this.mTRPlacementMapping.put(trPlacement.getPlacementIdentifier(), trPlacement);
                    TapResearchSurveyWallManager.this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", this.mAppPlacement, "loadFinished", null, TapResearchSurveyWallManager.this.mSdkExtra));
                } else {
                    Exception e = new Exception(trPlacement.getPlacementErrorMessage());
                    TapResearchSurveyWallManager.this.mLog.e("SURVEY_WALL.LOAD.ERROR", "l", "tapResearch", "placement", this.mAppPlacement, "e", e);
                    TapResearchSurveyWallManager.this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", this.mAppPlacement, "loadFinished", e, TapResearchSurveyWallManager.this.mSdkExtra));
                }
            } else {
                Exception e = new Exception("TapResearch SDK Not Ready");
                TapResearchSurveyWallManager.this.mLog.e("SURVEY_WALL.LOAD.ERROR", "l", "tapResearch", "placement", this.mAppPlacement, "e", e);
                TapResearchSurveyWallManager.this.mListener.get().onPlacementEvent(new PlacementEvent("surveyWall", this.mAppPlacement, "loadFinished", e, TapResearchSurveyWallManager.this.mSdkExtra));
            }

        }
    }
}
