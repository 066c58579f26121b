/*
 * Bridges an Analytics instance and the event bus in both directions. Commands on the SDK channel
 * are decoded from their data map by ConfigUtil and dispatched by action name to Analytics or
 * AnalyticsHelper. Lifecycle events drive resume, pause and destroy, and the global SDK channel
 * handles only setUserID. As the IAnalyticsCallback, the handler publishes initialized and
 * destroyed notices, ID events and request records. It also mirrors the device, revenue and
 * session IDs and the app config into StringStore. mPreviousSessionID keeps an unchanged session
 * ID from being published again.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsHelper;
import com.nordanix.plugins.gluanalytics.IAnalyticsCallback;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class GluAnalyticsEventHandler implements GluEventBus.IEventHandler, IAnalyticsCallback {

    private static final String CHANNEL_GLOBAL_SDK = "#sdk";
    private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle";
    private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAnalytics.evt";
    private static final String ID_HANDLER = "@csdk.gluAnalytics";

    private final GluEventBus mEventBus;
    private final Analytics mAnalytics;

    /**
     * Token returned by subscribe. Every callback publishes with it and onDestroy unsubscribes it,
     * so callbacks should fire only on an instance returned by subscribe.
     */
    private Object mToken;
    /**
     * Last session ID published. It starts empty, so the first non-empty ID seen by
     * onUpdateSessionId always counts as new.
     */
    private String mPreviousSessionID;

    public GluAnalyticsEventHandler(final GluEventBus eventBus, final Analytics analytics) {
        mEventBus = eventBus;
        mAnalytics = analytics;
        mPreviousSessionID = "";
    }

    public static GluAnalyticsEventHandler subscribe(final GluEventBus eventBus, final Object senderToken,
                                                     final Analytics analytics) {
        GluAnalyticsEventHandler result = new GluAnalyticsEventHandler(eventBus, analytics);
        // Listens for SDK commands, lifecycle events and global SDK events. handleEvent tells them
        // apart by event.channel.
        Collection<String> channels = Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK);
        result.mToken = eventBus.subscribe(senderToken, ID_HANDLER, channels, result);
        return result;
    }


    @Override
    public void onInit(final String analyticsDeviceID, final String analyticsDeviceIDSource, final String revenueID, final String integratedSDKVersion) {

        final String sdkname = "GluAnalytics";
        final String sdkvers = "4.0.1-951daab";

        final Map<String,Object> dataMap = CollectionUtil.createMap();
        dataMap.put("name", sdkname);
        dataMap.put("version", sdkvers);
        dataMap.put("RevSDKVersion", integratedSDKVersion);

        final GluEventBus.Event sdkInitializedEvent = new GluEventBus.Event("#sdk.evt", "initialized", null, dataMap);
        mEventBus.publish(mToken, sdkInitializedEvent);

        // publish analytics device id
        publishAnalyticsDeviceId(analyticsDeviceID, analyticsDeviceIDSource);


        // publish revenue id
        publishRevenueId(revenueID);
    }

    @Override
    public void onDestroy() {
        // destroy
        final String sdkname = "GluAnalytics";
        final Map<String,Object> dataMap = CollectionUtil.createMap();
        dataMap.put("name", sdkname);

        final GluEventBus.Event sdkDestroyedEvent = new GluEventBus.Event("#sdk.evt", "destroyed", null, dataMap);
        // The destroyed notice is sent while the token is still subscribed. Unsubscribing comes
        // only afterwards.
        mEventBus.publish(mToken, sdkDestroyedEvent);

        // unsubscribe
        mEventBus.unsubscribe(mToken);
    }


    @Override
    public void onUserIdChanged(String userId, String revId) {
        final Map<String,Object> dataMap = CollectionUtil.createMap();
        dataMap.put("userID", userId);
        dataMap.put("revID", revId);

        final GluEventBus.Event userIdChanged = new GluEventBus.Event(CHANNEL_SDK_EVT, "userIDChanged", null, dataMap);
        mEventBus.publish(mToken, userIdChanged);

    }

    @Override
    public void recordAnalyticsRequest(String association, String field, String key, String type, String value, String operation, String requestId) {
        // Renames the callback parameters to the bus's payload keys: field becomes fieldName, key
        // becomes mapKeyName, operation becomes writeOperation, value becomes fieldValue and type
        // becomes fieldType.
        final Map<String,Object> dataMap = CollectionUtil.createMap();
        dataMap.put("association", association);
        dataMap.put("fieldName", field);
        dataMap.put("mapKeyName", key);
        dataMap.put("writeOperation", operation);
        dataMap.put("fieldValue", value);
        dataMap.put("fieldType", type);
        dataMap.put("requestId", requestId);

        final GluEventBus.Event recordAnalyticsRequest = new GluEventBus.Event(CHANNEL_SDK_EVT, "recordAnalyticsRequest", null, dataMap);
        mEventBus.publish(mToken, recordAnalyticsRequest);

    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object senderToken, String handlerID, GluEventBus.Event event) {
        final Map<String,Object> data = event.data;
        if (CHANNEL_SDK.equals(event.channel)) {
            switch(event.action) {
                case "logEvent": {
                    // Uses short payload keys: n is the event name, st1 to st3 are three string
                    // values, v is the value and l is the location. Missing v or l stay null
                    // because null is passed as the default.
                    final String eventName = ConfigUtil.getString(data, "n");
                    final String value1 = ConfigUtil.getString(data, "st1");
                    final String value2 = ConfigUtil.getString(data, "st2");
                    final String value3 = ConfigUtil.getString(data, "st3");
                    final Long value = ConfigUtil.getNullableLong(data, "v", null);
                    final Long location = ConfigUtil.getNullableLong(data, "l", null);
                    // Extra free-form parameters arrive as a string map under "data". Every
                    // logging action below uses this same key.
                    final Map<String,String> paramMap = ConfigUtil.getMap(data, "data");
                    mAnalytics.logEvent(eventName, value1, value2, value3, value, location, paramMap);
                } break;

                case "logCpuEvent": {
                    // The whole data map is handed over unparsed, so Analytics decodes this one
                    // itself.
                    mAnalytics.internal_logCpuEvent(data);
                } break;

                case "logInAppPurchaseInUSD": {
                    final double amount = ConfigUtil.getDouble(data, "price");
                    final String sku = ConfigUtil.getString(data, "sku");
                    final String missionID = ConfigUtil.getString(data, "missionID");
                    final String missionType = ConfigUtil.getString(data, "missionType");
                    final String missionTier = ConfigUtil.getString(data, "missionTier");
                    // hc, sc and cumulativeSeconds are the same context fields that the mission
                    // and currency actions below also read.
                    final Long hc = ConfigUtil.getLong(data, "hc");
                    final Long sc = ConfigUtil.getLong(data, "sc");
                    final Long cumulativeSeconds = ConfigUtil.getLong(data, "cumulativeSeconds");
                    final Map<String,String> paramMap = ConfigUtil.getMap(data, "data");
                    mAnalytics.logInAppPurchaseInUsd(amount, sku, missionID, missionType, missionTier, hc, sc, cumulativeSeconds, paramMap);
                }break;

                case "logMissionStarted": {
                    final String missionID = ConfigUtil.getString(data, "missionID");
                    final String missionType = ConfigUtil.getString(data, "missionType");
                    final String missionTier = ConfigUtil.getString(data, "missionTier");
                    final Long hc = ConfigUtil.getLong(data, "hc");
                    final Long sc = ConfigUtil.getLong(data, "sc");
                    final Long cumulativeSeconds = ConfigUtil.getLong(data, "cumulativeSeconds");
                    final Map<String,String> paramMap = ConfigUtil.getMap(data, "data");
                    mAnalytics.logMissionStarted(missionID, missionType, missionTier, hc, sc, cumulativeSeconds, paramMap);
                } break;

                case "logTutorialStepCompleted": {
                    final String missionStep = ConfigUtil.getString(data, "stepName");
                    final Long missionStepNumber = ConfigUtil.getLong(data, "stepNumber");
                    final Long cumulativeSeconds = ConfigUtil.getLong(data, "cumulativeSeconds");
                    final Map<String,String> paramMap = ConfigUtil.getMap(data, "data");
                    // stepName and stepNumber fill the mission-step arguments, and the third
                    // argument is always null here.
                    mAnalytics.logTutorialStepCompleted(missionStep, missionStepNumber, null, cumulativeSeconds, paramMap);
                } break;

                case "logMissionFinished": {
                    final String failure = ConfigUtil.getString(data, "failure");
                    // A non-empty failure string selects logMissionFailed with that reason. A null
                    // or empty one selects logMissionCompleted. Both branches read the same
                    // mission fields apart from failure.
                    if (! TextUtils.isEmpty(failure)) {
                        final String missionID = ConfigUtil.getString(data, "missionID");
                        final String missionType = ConfigUtil.getString(data, "missionType");
                        final String missionTier = ConfigUtil.getString(data, "missionTier");
                        final Long hc = ConfigUtil.getLong(data, "hc");
                        final Long sc = ConfigUtil.getLong(data, "sc");
                        final Long cumulativeSeconds = ConfigUtil.getLong(data, "cumulativeSeconds");
                        final Map<String,String> paramMap = ConfigUtil.getMap(data, "data");
                        mAnalytics.logMissionFailed(failure, missionID, missionType, missionTier, hc, sc, cumulativeSeconds, paramMap);
                    } else {
                        final String missionID = ConfigUtil.getString(data, "missionID");
                        final String missionType = ConfigUtil.getString(data, "missionType");
                        final String missionTier = ConfigUtil.getString(data, "missionTier");
                        final Long hc = ConfigUtil.getLong(data, "hc");
                        final Long sc = ConfigUtil.getLong(data, "sc");
                        final Long cumulativeSeconds = ConfigUtil.getLong(data, "cumulativeSeconds");
                        final Map<String,String> paramMap = ConfigUtil.getMap(data, "data");
                        mAnalytics.logMissionCompleted(missionID, missionType, missionTier, hc, sc, cumulativeSeconds, paramMap);
                    }
                } break;

                case "logCurrencySink": {
                    final long amount = ConfigUtil.getLong(data, "amount");
                    final String currency = ConfigUtil.getString(data, "currency");
                    final String item = ConfigUtil.getString(data, "item");
                    final String itemCategory = ConfigUtil.getString(data, "itemCategory");
                    final String missionID = ConfigUtil.getString(data, "missionID");
                    final String missionType = ConfigUtil.getString(data, "missionType");
                    final String missionTier = ConfigUtil.getString(data, "missionTier");
                    final Long hc = ConfigUtil.getLong(data, "hc");
                    final Long sc = ConfigUtil.getLong(data, "sc");
                    final Long cumulativeSeconds = ConfigUtil.getLong(data, "cumulativeSeconds");
                    final Map<String,String> paramMap = ConfigUtil.getMap(data, "data");
                    mAnalytics.logCurrencySink(amount, currency, item, itemCategory, missionID, missionType, missionTier, hc, sc, cumulativeSeconds, paramMap);
                } break;

                case "logCurrencySource": {
                    final long amount = ConfigUtil.getLong(data, "amount");
                    final String currency = ConfigUtil.getString(data, "currency");
                    final String source = ConfigUtil.getString(data, "source");
                    final String sourceType = ConfigUtil.getString(data, "sourceType");
                    final String missionID = ConfigUtil.getString(data, "missionID");
                    final String missionType = ConfigUtil.getString(data, "missionType");
                    final String missionTier = ConfigUtil.getString(data, "missionTier");
                    final Long hc = ConfigUtil.getLong(data, "hc");
                    final Long sc = ConfigUtil.getLong(data, "sc");
                    final Long cumulativeSeconds = ConfigUtil.getLong(data, "cumulativeSeconds");
                    final Map<String,String> paramMap = ConfigUtil.getMap(data, "data");
                    mAnalytics.logCurrencySource(amount, currency, source, sourceType, missionID, missionType, missionTier, hc, sc, cumulativeSeconds, paramMap);
                } break;

                case "logAdvertisementLoaded": {
                    final String placement = ConfigUtil.getString(data, "game_placement");
                    final String advertisementNetwork = ConfigUtil.getString(data, "network");
                    // success counts as true when the payload omits it.
                    final boolean success = ConfigUtil.getBoolean(data, "success", true);
                    final String adType = ConfigUtil.getString(data, "ad_type");
                    final Map<String, String> paramMap = ConfigUtil.getMap(data, "data");
                    AnalyticsHelper.logAdvertisementLoaded(mAnalytics, placement, advertisementNetwork, success, adType, paramMap);
                } break;

                case "logAdvertisementShown": {
                    final String placement = ConfigUtil.getString(data, "game_placement");
                    final String network = ConfigUtil.getString(data, "network");
                    final String adType = ConfigUtil.getString(data, "ad_type");
                    final Double pubRev = ConfigUtil.getDouble(data, "pub_rev");
                    final Map<String, String> paramMap = ConfigUtil.getMap(data, "data");
                    AnalyticsHelper.logAdvertisementShown(mAnalytics, placement, network, adType, pubRev, paramMap);
                } break;

                case "logAdvertisementClicked": {
                    final String placement = ConfigUtil.getString(data, "game_placement");
                    final String network = ConfigUtil.getString(data, "network");
                    final String adType = ConfigUtil.getString(data, "ad_type");
                    final Map<String, String> paramMap = ConfigUtil.getMap(data, "data");
                    AnalyticsHelper.logAdvertisementClicked(mAnalytics, placement, network, adType, paramMap);
                } break;

                case "logAdvertisementDismissed": {
                    final String placement = ConfigUtil.getString(data, "game_placement");
                    final String network = ConfigUtil.getString(data, "network");
                    final String adType = ConfigUtil.getString(data, "ad_type");
                    final Map<String, String> paramMap  = ConfigUtil.getMap(data, "data");
                    AnalyticsHelper.logAdvertisementDismissed(mAnalytics, placement, network, adType, paramMap);
                } break;

                case "logAdvertisementOpportunity": {
                    final String placement = ConfigUtil.getString(data, "game_placement");
                    final String rewardItem = ConfigUtil.getString(data, "reward_item");
                    final Long rewardAmount = ConfigUtil.getLong(data, "reward_amount");
                    final Boolean missed = ConfigUtil.getBoolean(data, "missed");
                    final Map<String, String> paramMap = ConfigUtil.getMap(data, "data");
                    AnalyticsHelper.logAdvertisementOpportunity(mAnalytics, placement, rewardItem, rewardAmount, missed, paramMap);
                } break;

                case "setUserID": {
                    setUserIdentifier(data);
                } break;

                case "getAnalyticsDeviceID": {
                    // Replies with whatever ID Analytics holds now. Unlike the onInit path, no
                    // source is supplied.
                    final String knownId = mAnalytics.getAnalyticsDeviceIdentifier();
                    publishAnalyticsDeviceId(knownId, null);
                } break;

                case "getRevenueID": {
                    final String knownId = mAnalytics.getRevenueIdentifier();
                    publishRevenueId(knownId);
                } break;

                case "getSessionID": {
                    final String knownId = mAnalytics.getSessionIdentifier();
                    publishSessionId(knownId);
                } break;

                case "getConfig": {
                    // Unlike the other replies, this one publishes with the requester's
                    // senderToken on the bus passed to handleEvent. It then caches the app name
                    // and environment in StringStore.
                    final String appName = mAnalytics.getAnalyticsApplicationName();
                    final String environment = mAnalytics.getAnalyticsEnvironment();

                    final Map<String,Object> dataMap = CollectionUtil.createMap("appName", appName, "env", environment);
                    final GluEventBus.Event eventData = new GluEventBus.Event(CHANNEL_SDK_EVT, "config", null, dataMap);
                    eventBus.publish(senderToken, eventData);

                    StringStore.set(StringStore.Key.ANALYTICS_APP_NAME, appName);
                    StringStore.set(StringStore.Key.ANALYTICS_ENV, environment);
                } break;

                case "destroy": {
                    // The same teardown is also reachable through the lifecycle channel's destroy
                    // action.
                    mAnalytics.destroy();
                } break;

                case "setRevID": {
                    final String revID = ConfigUtil.getString(data, "revID");
                    // synced counts as true when the payload omits it.
                    final boolean knownSynced = ConfigUtil.getBoolean(data, "synced", true);
                    mAnalytics.internal_setRevID(revID, knownSynced);
                } break;

                case "updateDPSValue":
                case "updatePPSValue": {
                    // One case serves both actions. isDPS is true only for updateDPSValue and
                    // tells Analytics which store to update. The incoming keys (mapKey, val, agg)
                    // differ from the names that recordAnalyticsRequest publishes.
                    final boolean isDPS = event.action.equals("updateDPSValue");
                    final String field = ConfigUtil.getString(data, "field");
                    final String key = ConfigUtil.getString(data, "mapKey");
                    final String type = ConfigUtil.getString(data, "type");
                    final String value = ConfigUtil.getString(data, "val");
                    final String operation = ConfigUtil.getString(data, "agg");
                    final String requestId = ConfigUtil.getString(data, "requestId");
                    final String userID = ConfigUtil.getString(data, "userID");
                    mAnalytics.internal_updatePSValue(userID, isDPS, field, key, type, value, operation, requestId);
                } break;

                case "logFirebaseEvent": {
                    final String eventName = ConfigUtil.getString(data, "eventName");
                    // Only the event name is pulled out. The full map, including eventName itself,
                    // is passed along as parameters.
                    mAnalytics.internal_logFirebaseEvent(eventName, data);
                } break;

                case "updateFirebaseAdsConsentStatus": {
                    final boolean gdprApplies = ConfigUtil.getBoolean(data, "gdprApplies");
                    final boolean hasConsent = ConfigUtil.getBoolean(data, "hasConsent");
                    // Personalized ads are allowed whenever gdprApplies is false, and otherwise
                    // follow hasConsent. For example, gdprApplies=true with hasConsent=false gives
                    // false, and gdprApplies=false with hasConsent=false gives true.
                    boolean consentGiven = gdprApplies ? hasConsent : true;
                    mAnalytics.internal_firebaseAllowPersonalizedAds(consentGiven);
                } break;

                default:
                    // Propagates to whoever delivered the event, because this handler does not
                    // catch it.
                    throw new UnsupportedOperationException();

            }
        } else if (CHANNEL_LIFECYCLE.equals(event.channel)) {
            switch (event.action) {
                case "resume":
                    mAnalytics.onResume();
                    break;
                case "pause":
                    mAnalytics.onPause();
                    break;
                case "destroy":
                    mAnalytics.destroy();
                    break;
                // Other lifecycle actions are expected and need no work here.
                default:
                    break;
            }
        } else if (CHANNEL_GLOBAL_SDK.equals(event.channel)) {
            switch (event.action) {
                // Decodes the user ID exactly as the SDK channel's setUserID does, so either
                // channel can set it.
                case "setUserID": {
                    setUserIdentifier(data);
                } break;
            }
        }
    }


    /**
     * id and source go through putIfNotEmpty, while the StringStore write of deviceID happens
     * unconditionally.
     */
    private void publishAnalyticsDeviceId(final String deviceID, final String source) {
        final Map<String,Object> dataMap = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(dataMap, "id", deviceID);
        CollectionUtil.putIfNotEmpty(dataMap, "source", source);

        final GluEventBus.Event event = new GluEventBus.Event(CHANNEL_SDK_EVT, "analyticsDeviceID", null, dataMap);
        mEventBus.publish(mToken, event);

        StringStore.set(StringStore.Key.ANALYTICS_ID, deviceID);
    }


    private void publishRevenueId(final String revenueID) {
        // The id key is always present, even when revenueID is null, since singletonMap accepts a
        // null value.
        final Map<String,Object> dataMap = Collections.singletonMap("id", revenueID);

        final GluEventBus.Event event = new GluEventBus.Event(CHANNEL_SDK_EVT, "revenueID", null, dataMap);
        mEventBus.publish(mToken, event);

        StringStore.set(StringStore.Key.REV_ID, revenueID);
    }


    private void publishSessionId(final String sessionID) {
        final Map<String,Object> dataMap = Collections.singletonMap("id", sessionID);

        final GluEventBus.Event event = new GluEventBus.Event(CHANNEL_SDK_EVT, "sessionID", null, dataMap);
        mEventBus.publish(mToken, event);

        StringStore.set(StringStore.Key.SESSION_ID, sessionID);

        // Recorded so that onUpdateSessionId can skip an unchanged ID. Explicit getSessionID
        // requests update it too.
        mPreviousSessionID = sessionID;
    }


    @Override
    public void onUpdateSessionId() {
        String sessionID = mAnalytics.getSessionIdentifier();

        // Publishes only a non-null, non-empty ID that differs from the last one published. For
        // example, with previous "" and current "s1" it publishes. A later call that still sees
        // "s1" does nothing.
        if ((sessionID != null) && (sessionID.length() > 0) && (!sessionID.equals(mPreviousSessionID))) {

            publishSessionId(mAnalytics.getSessionIdentifier());
        }
    }

    private void setUserIdentifier(Map<String, Object> data) {
        // Both channels send the user ID under the key "id".
        String userIdentifier = ConfigUtil.getString(data, "id");
        mAnalytics.setUserIdentifier(userIdentifier);
    }
}
