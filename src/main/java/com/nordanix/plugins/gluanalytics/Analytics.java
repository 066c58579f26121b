/*
 * Fans every analytics call out to a list of back-ends, in list order. The constructor registers a
 * receiver on the local event bus for ACTION_LOG_EVENT, and destroy removes it. The mission,
 * tutorial and currency helpers fold their fields into the properties map and funnel into logEvent
 * or internal_trackRevenueInUsd. Firebase is separate: its instance and the ad-consent flag are
 * shared state guarded by this object's lock, so consent given before internal_firebaseInitialize
 * is applied once Firebase starts.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The analytics object handed to the game: every call goes to each back-end in order. It also logs
 * the LOG_EVENT broadcasts of the other plug-ins as events, and forwards Firebase calls.
 */
public class Analytics implements IAnalyticsParametersGetter {

    /**
     * In the broadcast, extra "n" is the event name, "st1" to "st3" are the three values and
     * "data" is a bundle of properties.
     */
    public static final String ACTION_LOG_EVENT = "com.nordanix.intent.action.LOG_EVENT";

    private final YLogger mLog = YLogger.create(getClass());
    /**
     * Held as given, without a copy; every forwarding method walks it in this order.
     */
    private final List<IAnalytics> mBackends;
    /**
     * Answers the IAnalyticsParametersGetter methods that this class exposes.
     */
    private final IAnalyticsParametersGetter mParametersGetter;
    /**
     * May be null; then no LOG_EVENT broadcasts arrive and destroy skips unregistering.
     */
    private final EventBus mLocalEventBus;
    private final Context mContext;
    private final BroadcastReceiver mLogEventReceiver;

    /**
     * Null until internal_firebaseInitialize receives a non-null config.
     */
    private FirebaseAnalytics mFirebase;
    /**
     * Last consent given, or null if none yet; kept so that initialization can replay it.
     */
    private Boolean mAllowPersonalizedAds;

    public Analytics(List<IAnalytics> backends, IAnalyticsParametersGetter parametersGetter,
                     EventBus localEventBus, Context context) {
        mBackends = backends;
        mParametersGetter = parametersGetter;
        mLocalEventBus = localEventBus;
        mContext = context;
        mLogEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The numeric value and the location are always null for broadcast events, and the
                // bundle becomes the properties through CollectionUtil.toMap.
                logEvent(intent.getStringExtra("n"), intent.getStringExtra("st1"),
                        intent.getStringExtra("st2"), intent.getStringExtra("st3"), null, null,
                        CollectionUtil.toMap(intent.getBundleExtra("data")));
            }
        };
        if (mLocalEventBus != null) {
            mLocalEventBus.register(mLogEventReceiver, new IntentFilter(ACTION_LOG_EVENT));
        }
    }

    /**
     * Every back-end receives the same callback.
     */
    public void init(IAnalyticsCallback callback) {
        for (IAnalytics a : mBackends) {
            a.init(callback);
        }
    }

    /**
     * Stops the back-ends first, then stops receiving broadcasts, and last calls
     * StringStore.destroy, which is static and so not tied to this instance.
     */
    public void destroy() {
        for (IAnalytics a : mBackends) {
            a.destroy();
        }
        if (mLocalEventBus != null) {
            mLocalEventBus.unregister(mLogEventReceiver);
        }
        StringStore.destroy();
    }

    public void onResume() {
        for (IAnalytics a : mBackends) {
            a.onResume();
        }
    }

    public void onPause() {
        for (IAnalytics a : mBackends) {
            a.onPause();
        }
    }

    public void setUserIdentifier(String userId) {
        for (IAnalytics a : mBackends) {
            a.setUserIdentifier(userId);
        }
    }

    /**
     * Shared entry point for the game, the broadcast receiver and the helper methods below; each
     * back-end gets identical arguments.
     */
    public void logEvent(String eventName, String value1, String value2, String value3, Long value,
                         Long location, Map<String, ?> properties) {
        for (IAnalytics a : mBackends) {
            a.logEvent(eventName, value1, value2, value3, value, location, properties);
        }
    }

    /**
     * Package-private variant that carries the value as a BigDecimal rather than a Long.
     */
    void internal_logEvent(String eventName, String value1, String value2, String value3,
                           BigDecimal bigVal, Long location, Map<String, ?> properties) {
        for (IAnalytics a : mBackends) {
            a.internal_logEvent(eventName, value1, value2, value3, bigVal, location, properties);
        }
    }

    public void internal_logCpuEvent(Map<String, ?> data) {
        for (IAnalytics a : mBackends) {
            a.internal_logCpuEvent(data);
        }
    }

    /**
     * Revenue takes this path instead of logEvent; logInAppPurchaseInUsd calls it with "IAP" as
     * the first value and the SKU as the second.
     */
    public void internal_trackRevenueInUsd(double revenueInUsd, String value1, String value2,
                                           String value3, Map<String, ?> properties) {
        for (IAnalytics a : mBackends) {
            a.internal_trackRevenueInUsd(revenueInUsd, value1, value2, value3, properties);
        }
    }

    public void internal_updatePSValue(String userID, boolean isDeviceValue, String key,
            String categoryName, String type, String value, String operator, String requestID) {
        for (IAnalytics a : mBackends) {
            a.internal_updatePSValue(userID, isDeviceValue, key, categoryName, type, value,
                    operator, requestID);
        }
    }

    public void internal_setRevID(String revID, boolean synced) {
        for (IAnalytics a : mBackends) {
            a.internal_setRevID(revID, synced);
        }
    }

    public void logInAppPurchaseInUsd(double amount, String sku, String missionID,
            String missionType, String missionTier, Long hc, Long sc, Long cumulativeSeconds,
            Map<String, ?> data) {
        // AnalyticsHelper.with merges the mission fields and counters into data as name-value
        // pairs; the third value stays null.
        internal_trackRevenueInUsd(amount, "IAP", sku, null, AnalyticsHelper.with(data,
                "missionID", missionID, "missionType", missionType, "missionTier", missionTier,
                "hc", hc, "sc", sc, "cumulativeSeconds", cumulativeSeconds));
    }

    public void logMissionStarted(String missionID, String missionType, String missionTier,
            Long hc, Long sc, Long cumulativeSeconds, Map<String, ?> data) {
        logMission("STARTED", null, missionID, missionType, missionTier, hc, sc, cumulativeSeconds, data);
    }

    public void logMissionCompleted(String missionID, String missionType, String missionTier,
            Long hc, Long sc, Long cumulativeSeconds, Map<String, ?> data) {
        logMission("COMPLETED", null, missionID, missionType, missionTier, hc, sc, cumulativeSeconds, data);
    }

    public void logMissionFailed(String failure, String missionID, String missionType,
            String missionTier, Long hc, Long sc, Long cumulativeSeconds, Map<String, ?> data) {
        logMission("FAILED", failure, missionID, missionType, missionTier, hc, sc, cumulativeSeconds, data);
    }

    /**
     * The mission id is the event name, "MISSION" the first value, the state the second and the
     * mission type the third. Failure is null except for FAILED, e.g. logMissionFailed("timeout",
     * "m7", ...) logs event "m7" with values MISSION, FAILED and the type, and puts "timeout"
     * under "failure" in the properties.
     */
    private void logMission(String state, String failure, String missionID, String missionType,
            String missionTier, Long hc, Long sc, Long cumulativeSeconds, Map<String, ?> data) {
        logEvent(missionID, "MISSION", state, missionType, null, null, AnalyticsHelper.with(data,
                "missionID", missionID, "missionType", missionType, "missionTier", missionTier, "hc", hc, "sc", sc,
                "cumulativeSeconds", cumulativeSeconds, "failure", failure));
    }

    /**
     * The third argument is never read; stepNumber goes into both the numeric value and the
     * properties.
     */
    public void logTutorialStepCompleted(String stepName, Long stepNumber, Object unused,
            Long cumulativeSeconds, Map<String, ?> data) {
        logEvent(stepName, "TUTORIAL", "STEP_COMPLETED", null, stepNumber, null,
                AnalyticsHelper.with(data, "stepNumber", stepNumber, "cumulativeSeconds", cumulativeSeconds));
    }

    public void logCurrencySink(long amount, String currency, String item, String itemCategory,
            String missionID, String missionType, String missionTier, Long hc, Long sc,
            Long cumulativeSeconds, Map<String, ?> data) {
        // The item is the event name and the currency the third value; the amount is boxed into
        // the Long value.
        logEvent(item, "CURRENCY", "SINK", currency, amount, null, AnalyticsHelper.with(data,
                "item", item, "itemCategory", itemCategory, "missionID", missionID, "missionType", missionType,
                "missionTier", missionTier, "hc", hc, "sc", sc, "cumulativeSeconds", cumulativeSeconds));
    }

    public void logCurrencySource(long amount, String currency, String source, String sourceType,
            String missionID, String missionType, String missionTier, Long hc, Long sc,
            Long cumulativeSeconds, Map<String, ?> data) {
        // Mirrors logCurrencySink, with the source as the event name and "SOURCE" as the state.
        logEvent(source, "CURRENCY", "SOURCE", currency, amount, null, AnalyticsHelper.with(data,
                "source", source, "sourceType", sourceType, "missionID", missionID, "missionType", missionType,
                "missionTier", missionTier, "hc", hc, "sc", sc, "cumulativeSeconds", cumulativeSeconds));
    }

    /** A null config leaves Firebase off; otherwise it starts with the consent already given. */
    public synchronized void internal_firebaseInitialize(Map<String, Object> config) {
        // Firebase stays null, so each later Firebase event is dropped with an error log.
        if (config == null) {
            mLog.i("FIREBASE.INIT", "enabled", false);
            return;
        }
        mFirebase = FirebaseAnalytics.getInstance(mContext);
        mLog.i("FIREBASE.INIT", "enabled", true);
        // Replays consent given before initialization; a repeated call fetches the same shared
        // instance and applies the consent again.
        if (mAllowPersonalizedAds != null) {
            internal_firebaseAllowPersonalizedAds(mAllowPersonalizedAds);
        }
    }

    /**
     * Builds a Bundle from data by value type; without a started Firebase it only logs an error.
     */
    public synchronized void internal_logFirebaseEvent(String eventName, Map<String, Object> data) {
        if (mFirebase == null) {
            mLog.e("FIREBASE.EVENT.ERROR", "m", "Firebase not initialized", "n", eventName);
            return;
        }
        final Bundle params = new Bundle();
        if (data != null) {
            for (Map.Entry<String, Object> e : data.entrySet()) {
                final Object v = e.getValue();
                // The name is passed separately, so an "eventName" entry is left out of the
                // parameters.
                if ("eventName".equals(e.getKey())) {
                    continue;
                } else if (v instanceof String) {
                    params.putString(e.getKey(), (String) v);
                } else if (v instanceof Integer || v instanceof Long) {
                    // Integer and Long become longs; any other Number, e.g. a Float 1.5 or a
                    // BigDecimal, becomes a double; anything else, null included, is stored as its
                    // string, so null gives "null".
                    params.putLong(e.getKey(), ((Number) v).longValue());
                } else if (v instanceof Number) {
                    params.putDouble(e.getKey(), ((Number) v).doubleValue());
                } else if (v instanceof Boolean) {
                    params.putBoolean(e.getKey(), (Boolean) v);
                } else {
                    params.putString(e.getKey(), String.valueOf(v));
                }
            }
        }
        mFirebase.logEvent(eventName, params);
    }

    public synchronized void internal_firebaseAllowPersonalizedAds(boolean allow) {
        // Stored even before Firebase starts, so initialization can apply it later; the user
        // property takes "true" or "false".
        mAllowPersonalizedAds = allow;
        if (mFirebase != null) {
            mFirebase.setUserProperty("allow_personalized_ads", allow ? "true" : "false");
        }
    }

    /**
     * These getters only delegate to mParametersGetter.
     */
    @Override
    public String getAnalyticsApplicationName() {
        return mParametersGetter.getAnalyticsApplicationName();
    }

    @Override
    public String getAnalyticsDeviceIdentifier() {
        return mParametersGetter.getAnalyticsDeviceIdentifier();
    }

    @Override
    public String getAnalyticsEnvironment() {
        return mParametersGetter.getAnalyticsEnvironment();
    }

    @Override
    public String getRevenueIdentifier() {
        return mParametersGetter.getRevenueIdentifier();
    }

    @Override
    public String getSessionIdentifier() {
        return mParametersGetter.getSessionIdentifier();
    }
}
