/*
 * Connects the advertising API to the event bus in both directions. The static subscribe method
 * registers a handler on the SDK, lifecycle and global SDK channels. handleEvent passes lifecycle
 * actions to resume, pause and destroy, and SDK actions to privacy, frequency, reward-list and
 * in-app message campaign calls. onInit, onDestroy, onPlacementEvent and onRewardReceived turn ad
 * callbacks into events that are published with the stored subscription token. Three placement
 * lists, shared by handleEvent and onPlacementEvent, track campaign rewarded interstitials that
 * are loading, loaded but not yet shown, or waiting to be shown once loaded.
 */
package csdk.gluads.eventbus;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import csdk.gluads.IAdvertising;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.RewardUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class GluAdsEventHandler implements GluEventBus.IEventHandler {

    /**
     * onInit and onDestroy publish on this channel with ".evt" appended, giving "#sdk.evt".
     */
    private final static String CHANNEL_GLOBAL_SDK = "#sdk";
    private final static String CHANNEL_SDK = "#csdk.gluAds";
    private final static String CHANNEL_LIFECYCLE = "#eb.lifecycle";
    /**
     * Ad, reward and config-request events go out on this channel. handleEvent ignores it, because
     * it only acts on the lifecycle and SDK channels.
     */
    private final static String CHANNEL_SDK_EVT = "#csdk.gluAds.evt";
    private final static String ID_HANDLER = "@csdk.gluAds";
    /**
     * May be null. It is shown while a campaign show waits for a load, and dismissed when a
     * campaign rewarded interstitial finishes loading.
     */
    private LoadingScreen mLoadingScreen;
    private final GluEventBus mEventBus;
    private final IAdvertising mAdvertising;
    /**
     * Set by subscribe and used by every publish and by the unsubscribe in onDestroy. On a
     * disconnected bus it is null.
     */
    private Object mToken;
    // Rewarded Interstitial IAM
    private ArrayList<String> loadingPlacementsIAM = new ArrayList<>();
    /**
     * Placements that a campaign loaded and has not shown yet. The matching showWhenReady request
     * consumes them.
     */
    private ArrayList<String> readyPlacementsIAM = new ArrayList<>();
    /**
     * Placements whose show was requested while still loading. The successful loadFinished
     * consumes them.
     */
    private ArrayList<String> showOnceLoadedPlacementsIAM = new ArrayList<>();

    /**
     * Keeps the last non-null config passed to requestFrequencyConfig, so the "sessionID" action
     * can publish it again. It is empty until the first config arrives.
     */
    private String mDefaultFrequencyConfig = "";
    /**
     * Creates instance
     *
     * @param eventBus      event bus to use
     * @param advertisement advertising API to use
     */
    private GluAdsEventHandler(@NonNull GluEventBus eventBus, @NonNull IAdvertising advertisement) {
        mEventBus = eventBus;
        mAdvertising = advertisement;
    }

    /**
     * Creates instance of event handler and register with event bus
     *
     * @param eventBus      event bus to subscribe to
     * @param owner         event subscription owner
     * @param advertisement advertising API to use
     * @return event handler
     */
    public static GluAdsEventHandler subscribe(@NonNull GluEventBus eventBus, @NonNull Object owner, @NonNull IAdvertising advertisement) {
        GluAdsEventHandler handler = new GluAdsEventHandler(eventBus, advertisement);
        // A disconnected bus calls handleEvent with channel "#me" during subscribe, before mToken
        // is assigned. handleEvent ignores that channel, so nothing reads the token early.
        handler.mToken = eventBus.subscribe(owner, ID_HANDLER, Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK), handler);

        return handler;
    }

    /**
     * Triggers initialization events on event bus.
     *
     * @param version version of the SDK
     */
    public void onInit(@NonNull String version, LoadingScreen loadingScreen) {

        Map<String, Object> map = Common.createMap();
        map.put("name", "GluAds");
        map.put("version", version);

        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_GLOBAL_SDK + ".evt", "initialized", null, map));

        // Fresh lists drop any campaign state left over from an earlier session.
        loadingPlacementsIAM = new ArrayList<>();
        readyPlacementsIAM = new ArrayList<>();
        showOnceLoadedPlacementsIAM = new ArrayList<>();

        mLoadingScreen = loadingScreen;
    }

    /**
     * Triggers destruction events on event bus
     */
    public void onDestroy() {

        Map<String, Object> map = Common.createMap();
        map.put("name", "GluAds");

        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_GLOBAL_SDK + ".evt", "destroyed", null, map));
        // Unsubscribing comes after the publish, because publish still needs the token.
        mEventBus.unsubscribe(mToken);
    }

    public void requestRewardConfig(String defaultRewardConfig) {
        // The map is immutable and holds exactly one key, whose value is the caller's config.
        Map<String, Object> data = Collections.singletonMap("rewardConfig", defaultRewardConfig);
        GluEventBus.Event e = new GluEventBus.Event(CHANNEL_SDK_EVT, "rewardConfigRequested", null, data);
        mEventBus.publish(mToken, e);
    }

    public void requestFrequencyConfig(String frequencyConfig) {
        // Null keeps the stored config. This is how the "sessionID" action repeats the last request.
        if (frequencyConfig != null) {
            mDefaultFrequencyConfig = frequencyConfig;
        }

        // For example, requestFrequencyConfig("A") followed by requestFrequencyConfig(null)
        // publishes "A" both times. Before any config has arrived, the published value is "".
        Map<String, Object> data = Collections.singletonMap("frequencyConfig", mDefaultFrequencyConfig);
        GluEventBus.Event e = new GluEventBus.Event(CHANNEL_SDK_EVT, "frequencyConfigRequested", null, data);
        mEventBus.publish(mToken, e);
    }

    @Override
    public void handleEvent(@NonNull GluEventBus eventBus, @NonNull Object token, @NonNull String eventId, @NonNull GluEventBus.Event event) {
        Map<String, Object> map = event.data;
        final String action = event.action;

        // Actions not listed in either switch are ignored.
        if (CHANNEL_LIFECYCLE.equals(event.channel)) {
            switch (action) {
                case "resume":
                    mAdvertising.onResume();
                    break;
                case "pause":
                    mAdvertising.onPause();
                    break;
                case "destroy":
                    mAdvertising.destroy();
                    break;
            }
        } else if (CHANNEL_SDK.equals(event.channel)) {
            switch (action) {
                case "setUserID":
                    setGemsData(map);
                    break;
                case "updateGDPRConsentStatus":
                    {
                        // Each flag defaults to false when its key is missing from the event data.
                        Boolean gdprApplies = ConfigUtil.getBoolean(map, "gdprApplies", false);
                        Boolean hasConsent = ConfigUtil.getBoolean(map, "hasConsent", false);
                        Boolean ccpaApplies = ConfigUtil.getBoolean(map, "ccpaApplies", false);
                        Boolean ccpaOptOut = ConfigUtil.getBoolean(map, "ccpaOptOut", false);
                        @SuppressWarnings("ConstantConditions")
                        PrivacyStatus privacyStatus = new PrivacyStatus(gdprApplies, hasConsent, ccpaApplies, ccpaOptOut);
                        mAdvertising.internal_updatePrivacyStatus(privacyStatus);
                    }
                    break;
                case "updateFrequency":
                    // A missing "frequency" entry is passed on as an empty map.
                    mAdvertising.internal_updateAdsFrequency(ConfigUtil.getMap(map, "frequency", (Map<String, Object>) Collections.EMPTY_MAP));
                    break;
                case "updateRewardList":
                {
                    // The whole event data map is parsed as the reward configuration.
                    Map<String, Reward> rewardList = RewardUtil.parseRewardListFromConfig(map);
                    mAdvertising.internal_updateRewardList(rewardList);
                }
                    break;

                // ************ IAM CAMPAIGNS ************
                case "sessionID":
                    // Each new session publishes the stored frequency config again.
                    requestFrequencyConfig(null);
                    break;
                case "offerWallPreLoad":
                    offerWallIAMPreLoad(map);
                    break;
                case "offerWallShowWhenReady":
                    offerWallIAMShowWhenReady(map);
                    break;
                case "rewardedInterstitialPreLoad":
                    rewardedInterstitialIAMPreLoad(map);
                    break;
                case "rewardedInterstitialShowWhenReady":
                    rewardedInterstitialIAMShowWhenReady(map);
                    break;
            }
        }
    }

    /**
     * Only the statuses loadFinished, showStarted, showFinished and clicked produce an event. A
     * show or click that reports an error publishes nothing.
     */
    public void onPlacementEvent(@NonNull PlacementEvent event) {
        Map<String, Object> data = Common.createMap();
        data.put("placement", event.placement);
        // The mediation network moves to a top-level "network" field and is removed from the
        // copied extras below, so it appears only once.
        data.put("network", ConfigUtil.getString(event.extra, "mediationNetwork"));
        data.put("adType", event.advertisementType);

        if(event.extra != null) {
            Map<String, Object> evtExtra = Common.createMap();
            // Copying keeps the caller's extra map unchanged by the remove on the next line.
            evtExtra.putAll(event.extra);
            evtExtra.remove("mediationNetwork");
            data.put("extra", evtExtra);
        }

        // The action stays unset until a status matches. The check at the end uses this to decide
        // whether to publish.
        GluEventBus.Event e = new GluEventBus.Event();
        e.channel = CHANNEL_SDK_EVT;

        if (event.status.equals("loadFinished")) {

            // Rewarded Interstitial IAM
            if (loadingPlacementsIAM.contains(event.placement) && (event.advertisementType.equals("rewardedInterstitial")) && mLoadingScreen != null && mLoadingScreen.isShowing()) {
                mLoadingScreen.dismiss();
            }

            if (event.error != null) {
                e.action = "advertisementFailedToLoad";
                // A show requested during loading ends with the failed load.
                showOnceLoadedPlacementsIAM.remove(event.placement);
            } else {
                e.action = "advertisementLoaded";

                // ************ IAM CAMPAIGNS ************
                if (loadingPlacementsIAM.contains(event.placement)) {
                    // Rewarded Interstitial IAM
                    if (showOnceLoadedPlacementsIAM.contains(event.placement)) {
                        // A showWhenReady request arrived during the load, so the ad is shown
                        // right away instead of being marked ready.
                        mAdvertising.show("rewardedInterstitial", event.placement, null);
                        showOnceLoadedPlacementsIAM.remove(event.placement);
                    } else {
                        readyPlacementsIAM.add(event.placement);
                    }
                }
            }

            // Removal comes last because the checks above depend on the placement still being in
            // the loading list.
            if (loadingPlacementsIAM.contains(event.placement)) {
                loadingPlacementsIAM.remove(event.placement);
            }

        } else if (event.status.equals("showStarted")) {
            if (event.error == null) {
                e.action = "advertisementShown";
            }
        } else if (event.status.equals("showFinished")) {
            if (event.error == null) {
                e.action = "advertisementDismissed";
            }
        } else if (event.status.equals("clicked")) {
            if (event.error == null) {
                e.action = "advertisementClicked";
            }
        }

        // For example, a showStarted that carries an error, or an unknown status, leaves the
        // action empty and nothing is published.
        if (!TextUtils.isEmpty(e.action)) {
            e.data = data;
            mEventBus.publish(mToken, e);
        }
    }

    /**
     * Publishes the reward's placement, network, ad type, item and amount as a "rewardReceived"
     * event.
     */
    public void onRewardReceived(@NonNull Reward reward) {
        Map<String, Object> map = Common.createMap();

        map.put("placement", reward.placement);
        map.put("network", reward.mediationNetwork);
        map.put("adType", reward.advertisementType);
        map.put("item", reward.item);
        map.put("amount", reward.amount);

        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "rewardReceived", null, map));
    }

    private void setGemsData(Map<String, Object> map) {
        // An event without an "id" string changes nothing.
        String gemsID = ConfigUtil.getString(map, "id");
        if (gemsID != null) {
            mAdvertising.internal_setGemsData(gemsID, null);
        }
    }

    // Rewarded Interstitial IAM
    private void rewardedInterstitialIAMPreLoad(Map<String, Object> map) {
        // A missing placement defaults to "*".
        String rewardedPlacement = ConfigUtil.getString(map, "placement", "*");
        // A repeated preload for a placement that is still loading is ignored, so only one load
        // request is made.
        if (!loadingPlacementsIAM.contains(rewardedPlacement)) {
            loadingPlacementsIAM.add(rewardedPlacement);
            mAdvertising.load("rewardedInterstitial", rewardedPlacement, null);
        }
    }

    /**
     * A placement that is already loaded is shown at once. Otherwise it is loaded if no load is
     * pending, queued to show on loadFinished, and the loading screen is shown.
     */
    private void rewardedInterstitialIAMShowWhenReady(Map<String, Object> map) {
        String rewardedInterstitialPlacement = ConfigUtil.getString(map, "placement", "*");
        if (readyPlacementsIAM.contains(rewardedInterstitialPlacement)) {
            mAdvertising.show("rewardedInterstitial", rewardedInterstitialPlacement, null);
            readyPlacementsIAM.remove(rewardedInterstitialPlacement);

        } else {
            if (!loadingPlacementsIAM.contains(rewardedInterstitialPlacement)) {
                loadingPlacementsIAM.add(rewardedInterstitialPlacement);
                mAdvertising.load("rewardedInterstitial", rewardedInterstitialPlacement, null);
            }

            showOnceLoadedPlacementsIAM.add(rewardedInterstitialPlacement);

            if (mLoadingScreen != null) {
                // The loading screen is shown on the UI thread, since bus events may arrive on
                // another thread.
                Common.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingScreen.show();
                    }
                });
            }
        }
    }

    private void offerWallIAMShowWhenReady(Map<String, Object> map) {
        String offerWallPlacement = ConfigUtil.getString(map, "placement", "*");
        // Offer walls are shown directly, with no load tracking and no loading screen.
        mAdvertising.show("offerWall", offerWallPlacement, null);
    }

    private void offerWallIAMPreLoad(Map<String, Object> map) {
        // Offer walls are not preloaded.
    }
}
