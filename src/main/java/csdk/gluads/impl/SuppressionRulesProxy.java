/*
 * Gates interstitial and banner loads and shows behind a JavaScript rule check, then forwards the
 * allowed calls to the next advertising object in the proxy chain. The rules come from the SDK
 * config as JSON, and the evaluator script is read from an app asset. Each check sends a JSON
 * object of timestamps and custom properties to a named script function on the UI thread. A "true"
 * result forwards the call, any other result reports a suppressed event, and an evaluation error
 * forwards the call anyway. When suppression is disabled in config, or for any other ad type,
 * calls pass straight through to the superclass.
 */
package csdk.gluads.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.jsevaluator.JsEvaluator;
import csdk.gluads.jsevaluator.interfaces.JsCallback;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SuppressionRulesProxy extends AdvertisingProxy {
    /**
     * Filled by setCustomProperties and merged into the substitutions last, so a custom key with
     * the same name as a built-in one, such as currentTimeInMs, overrides it.
     */
    private ConcurrentHashMap<String, Object> mCustomData;
    /**
     * JSON of the configured rules; null when suppression is disabled, and "{}" when the config
     * has no rules section.
     */
    private final String mSuppressionRules;
    private final boolean mDebug;
    /**
     * Null when the package lookup fails; it is then passed to the script as the value of
     * appInstallTimeInMs.
     */
    private final Long mInstallTimestamp;
    private String mSuppressionRulesEvaluatorJsScript;
    private JsEvaluator mJsEvaluator;
    /**
     * Time of the last show that passed the check, sent as lastAdDismissedTimeInMs; it stays 0
     * until such a show happens.
     */
    private AtomicLong mLastAdShownTimestamp;
    private final long mInitializationTimestamp;
    private final boolean mSuppressionRulesDisabled;
    private final Object lock = new Object();
    private static final List<String> SUPPORTED_AD_TYPES =  Arrays.asList("interstitial", "banner");
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    public SuppressionRulesProxy(Callable<Activity> callableActivityContext, Map<String, Object> sdkConfig, long initTimestamp) {
        Context context = Common.call(callableActivityContext);
        Map<String, Object> disabledComponents = ConfigUtil.getMap(sdkConfig, "csdk.gluAds.disabled");
        mSuppressionRulesDisabled = ConfigUtil.getBoolean(disabledComponents, "suppressionRules");
        // Must come after mSuppressionRulesDisabled is assigned, because
        // getSuppressionRulesFromConfig reads that flag.
        mSuppressionRules = getSuppressionRulesFromConfig(sdkConfig);
        mDebug = ConfigUtil.getBoolean(sdkConfig, "csdk.gluAds.debug.all");
        mLastAdShownTimestamp = new AtomicLong(0);
        mInitializationTimestamp = initTimestamp;
        mInstallTimestamp = getFirstInstallTime(context);
        mCustomData = new ConcurrentHashMap<>();
        // When disabled, the script and the evaluator stay null; load, show and destroy test the
        // same flag before touching them.
        if(!mSuppressionRulesDisabled) {
            mSuppressionRulesEvaluatorJsScript = getSuppressionRulesJsScriptAsString(context);
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Created inside a runOnUIThread block, and only ever used inside such blocks
                    // below.
                    mJsEvaluator = new JsEvaluator(context);
                }
            });
        }
    }

    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        if (!mSuppressionRulesDisabled && SUPPORTED_AD_TYPES.contains(advertisementType)) {
            // An ad that is already loaded gets an immediate, successful loadFinished event, with
            // no rule check and no call to the next object.
            if (isLoaded(advertisementType, placement, extra)) {
                super.listener().onPlacementEvent(new PlacementEvent(advertisementType, placement, "loadFinished", null, extra));
            } else {
                // The substitutions, next object and listener are captured on the calling thread,
                // so currentTimeInMs reflects the time of the request rather than the time of
                // evaluation.
                final String suppressionRulesTemplateSubstitutions = buildSuppressionRulesParameters();
                final IAdvertising advertising = super.next();
                final IAdvertisingListener listener = super.listener();
                Common.runOnUIThread(new Runnable () {
                    @Override
                    public void run() {
                        // Passes the script, the function name canLoadAd and four string
                        // arguments: the type, the rules JSON, the substitutions JSON and the
                        // debug flag.
                        mJsEvaluator.callFunction(
                                mSuppressionRulesEvaluatorJsScript,
                                new JsCallback() {
                                    @Override
                                    public void onResult(String data) {
                                        // Boolean.valueOf is true only for "true", ignoring case;
                                        // any other result, including null, suppresses the load.
                                        boolean canLoadAd = Boolean.valueOf(data);
                                        if (canLoadAd) {
                                            advertising.load(advertisementType, placement, extra);
                                        } else {
                                            // A suppressed load is reported as a loadStarted event
                                            // carrying an error, and the next object is never
                                            // asked to load.
                                            listener.onPlacementEvent(new PlacementEvent(advertisementType, placement, "loadStarted", new Exception("Load suppressed"), extra));
                                        }
                                    }

                                    @Override
                                    public void onError(String message) {
                                        mLog.w("SUPPRESSION_RULES.CHECK.FAILED",
                                                "l", ConfigUtil.getString(extra, "mediationNetwork"),
                                                "m", message);
                                        // A failed evaluation does not block the load; it is
                                        // logged and forwarded.
                                        advertising.load(advertisementType, placement, extra);
                                    }
                                },
                                "canLoadAd",
                                advertisementType,
                                mSuppressionRules,
                                suppressionRulesTemplateSubstitutions,
                                String.valueOf(mDebug)
                        );
                    }
                });
            }
        } else {
            super.load(advertisementType, placement, extra);
        }
    }
    @Override
    public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        if (!mSuppressionRulesDisabled && SUPPORTED_AD_TYPES.contains(advertisementType)) {
            // The rules are checked only for an ad that is already loaded; otherwise a "Not ready"
            // showStarted error is reported without calling the script.
            if (isLoaded(advertisementType, placement, extra)) {
                final String suppressionRulesTemplateSubstitutions = buildSuppressionRulesParameters();
                final IAdvertising advertising = super.next();
                final IAdvertisingListener listener = super.listener();
                Common.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mJsEvaluator.callFunction(
                            mSuppressionRulesEvaluatorJsScript,
                            new JsCallback() {
                                @Override
                                public void onResult(String data) {
                                    boolean canShowAd = Boolean.valueOf(data);
                                    if (canShowAd) {
                                        // The timestamp is recorded before forwarding, so later
                                        // checks see this show as the most recent one.
                                        mLastAdShownTimestamp.set(System.currentTimeMillis());
                                        advertising.show(advertisementType, placement, extra);
                                    } else {
                                        // A suppressed show is reported as a showStarted event
                                        // carrying an error.
                                        listener.onPlacementEvent(new PlacementEvent(advertisementType, placement, "showStarted", new Exception("Show suppressed"), extra));
                                    }
                                }
                                @Override
                                public void onError(String message) {
                                    mLog.w("SUPPRESSION_RULES.CHECK.FAILED",
                                            "l", ConfigUtil.getString(extra, "mediationNetwork"),
                                            "m", message);
                                    // As in load, an evaluation error lets the show go ahead.
                                    advertising.show(advertisementType, placement, extra);
                                }
                            },
                            "canShowAd",
                            advertisementType,
                            mSuppressionRules,
                            suppressionRulesTemplateSubstitutions,
                            String.valueOf(mDebug)
                        );
                    }
                });
            } else {
                Exception error = new IllegalStateException("Not ready");
                super.listener().onPlacementEvent(new PlacementEvent(advertisementType, placement, "showStarted", error, extra));
            }
        } else {
            super.show(advertisementType, placement, extra);
        }
    }

    @Override
    public void destroy() {
        // The evaluator is torn down inside a UI-thread block, while the next object's destroy
        // below is called directly, without waiting for that block.
        if(!mSuppressionRulesDisabled) {
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mJsEvaluator.destroy();
                }
            });
        }
        // Calls next().destroy() directly instead of super.destroy().
        super.next().destroy();
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> data) {
        // Null data is ignored and is not forwarded down the chain.
        if (data == null) return;

        // The lock serializes concurrent setCustomProperties calls that update the shared custom
        // data.
        synchronized (lock) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // The map takes no null value: a null unsets the key, which the script reads as null.
                if (entry.getValue() == null) mCustomData.remove(entry.getKey());
                else mCustomData.put(entry.getKey(), entry.getValue());
            }
        }
        // The original map, including any null values, is forwarded unchanged.
        super.setCustomProperties(data);
    }

    /**
     * Returns an empty string when the asset cannot be opened or read. The bytes are decoded with
     * the platform default charset.
     */
    private static String getSuppressionRulesJsScriptAsString(Context context) {
        String suppressionRulesJsScript = "";
        InputStream stream = null;
        try {
            stream = context.getAssets().open("js/SuppressionRulesEvaluator.js");
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            suppressionRulesJsScript = new String(buffer);
        } catch (IOException ex) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                }
            }
        }
        return suppressionRulesJsScript;
    }

    /**
     * Example output: {"appInstallTimeInMs":…, "currentLaunchTimeInMs":…, "currentTimeInMs":…,
     * "lastAdDismissedTimeInMs":0} plus any custom keys, serialized to JSON.
     */
    private String buildSuppressionRulesParameters() {
        Map<String, Object> suppressionRulesTemplateSubstitutions = Common.createMap();
        suppressionRulesTemplateSubstitutions.put("appInstallTimeInMs", mInstallTimestamp);
        suppressionRulesTemplateSubstitutions.put("currentLaunchTimeInMs", mInitializationTimestamp);
        suppressionRulesTemplateSubstitutions.put("currentTimeInMs", System.currentTimeMillis());
        suppressionRulesTemplateSubstitutions.put("lastAdDismissedTimeInMs", mLastAdShownTimestamp.get());
        suppressionRulesTemplateSubstitutions.putAll(mCustomData);
        return JsonUtil.toJson(suppressionRulesTemplateSubstitutions);
    }

    private String getSuppressionRulesFromConfig(@NonNull Map<String, Object> sdkConfig) {
        // When disabled, the config log records suppressionRules as not enabled, and no rules are
        // read.
        if(mSuppressionRulesDisabled) {
            YLoggers.sdkConfiguration(mLog, "suppressionRules",  "l", "gluAds", "enabled", false);
            return null;
        }

        Map<String, Object> suppressionRules = ConfigUtil.getMap(sdkConfig, "csdk.gluAds.suppressionRules");
        return suppressionRules != null ? JsonUtil.toJson(suppressionRules) : "{}";
    }

    private Long getFirstInstallTime(Context context) {
        Long firstInstallTime = null;
        try {
            // Flag 0 requests the basic PackageInfo, which includes firstInstallTime, in epoch
            // milliseconds.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return firstInstallTime;
    }
}
