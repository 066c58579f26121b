/*
 * Builds the advertising object from a JSON configuration string. createAdvertising parses the
 * config and returns a QueuingAdvertising at once; a worker thread, started either directly or
 * through an event-bus config request, runs doCreateAdvertising and passes the finished object in
 * through delegateTo. doCreateAdvertising first starts each ad network SDK, storing each result
 * Future in a shared KillSwitch and registering a privacy updater per network on the
 * AdvertisingImpl. It then builds one manager per configured component and wraps the
 * AdvertisingImpl in proxies. Network setup has to come before component creation, because the
 * managers read values that setup leaves in the shared KillSwitch, DebugSettings and
 * CustomSettings objects.
 */
package csdk.gluads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.IronSourceAdapterConfiguration;
import com.mopub.mobileads.MintegralAdapterConfiguration;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;
import com.fenlania.sdk.TapResearch;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import csdk.gluads.admob.AdMobInterstitialManager;
import csdk.gluads.admob.AdMobRewardedInterstitialManager;
import csdk.gluads.eventbus.ConfigGetterEventHandler;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.AdvertisingProxy;
import csdk.gluads.impl.DisabledException;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.IllegalConfigurationException;
import csdk.gluads.impl.QueuingAdvertising;
import csdk.gluads.impl.SuppressionRulesProxy;
import csdk.gluads.mopub.MoPubBannerManager;
import csdk.gluads.mopub.MoPubInterstitialManager;
import csdk.gluads.mopub.MoPubRewardedInterstitialManager;
import csdk.gluads.tapjoy.TapjoyConnectState;
import csdk.gluads.tapjoy.TapjoyOfferWallManager;
import csdk.gluads.tapjoy.TapjoySurveyWallManager;
import csdk.gluads.tapresearch.TapResearchSurveyWallManager;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.DeviceUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.IAction2;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.RewardUtil;
import csdk.gluads.util.broadcastmanager.DummyBroadcastManger;
import csdk.gluads.util.broadcastmanager.GluBroadcastManager;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;

/**
 * Holds no state except its logger, so one instance can be used for several createAdvertising
 * calls; every helper reads its settings from the parsed config map passed in.
 */
public class GluAdsFactory {
    /**
     * Logger for every configuration and error line this factory writes, including lines from the
     * anonymous callbacks and worker threads.
     */
    private final YLogger log = YLoggerFactory.getLogger(this.getClass());

    public GluAdsFactory() {
    }

    /**
     * Returns at once with a QueuingAdvertising, which is still empty. The real AdvertisingImpl is
     * built later on a separate thread and attached with delegateTo, so callers must not expect
     * ads to be ready when this returns. A jsonConfig that cannot be parsed fails here on the
     * calling thread, through Common.propagate.
     */
    @NonNull
    public IAdvertising createAdvertising(@NonNull final Callable<Activity> activityGetter, @NonNull String jsonConfig, @Nullable Map<String, Object> runtimeConfigInput) {
        // Logs the SDK version string on every call, before the argument checks run.
        YLoggers.sdkVersion(this.log, "gluAds", "1.17.0-5c8b6f8");
        // Both checks run before any parsing, so a null argument fails on the calling thread and
        // not inside a worker thread.
        Common.require(activityGetter != null, "activityGetter can't be null.");
        Common.require(jsonConfig != null, "jsonConfig can't be null.");
        // Taken once, at the first call. Later reconfigurations reuse this same value for the
        // proxies, so suppression timing is measured from the first setup and not from each
        // rebuild.
        final long initializationTimestamp = System.currentTimeMillis();
        // The worker threads and managers read this map, not the runtimeConfigInput argument
        // itself; a null input is passed through to Common.shallowClone as it is.
        final Map<String, Object> runtimeConfig = Common.shallowClone(runtimeConfigInput);
        final QueuingAdvertising ret = new QueuingAdvertising(activityGetter);
        // Called with a JSON config string and a label for where it came from. Each call parses
        // the string and rebuilds the advertising on its own new thread, then calls delegateTo on
        // the same QueuingAdvertising again.
        final IAction2<String, String> reconfigureAction = new IAction2<String, String>() {
            public void apply(String _jsonConfig, String source) {
                // The source label is upper-cased with Locale.US so the log text does not depend
                // on the device locale. A null source is logged as null.
                GluAdsFactory.this.log.d("CONFIG.RECONFIGURE", "sdk", "gluAds", "source", source != null ? source.toUpperCase(Locale.US) : null);
                (new Thread() {
                    public void run() {
                        Map<String, Object> config;
                        try {
                            // A parse failure here is thrown on the worker thread, not to the code
                            // that called createAdvertising.
                            config = JsonUtil.parseJsonObject(_jsonConfig);
                        } catch (JSONException e) {
                            throw Common.propagate(e);
                        }

                        // Uses the config delivered through the event bus, but keeps the runtime
                        // config and timestamp captured by createAdvertising.
                        doCreateQueuingAdvertising(ret, activityGetter, config, runtimeConfig, initializationTimestamp);
                    }

                }).start();
            }
        };

        Map<String, Object> config;
        String fakeReconfigureJsonConfig;
        try {
            // Parsing happens on the calling thread, so a malformed jsonConfig fails before any
            // thread is started.
            config = JsonUtil.parseJsonObject(jsonConfig);
            // The parsed map is written back to a JSON string, and that string is passed to the
            // event-bus subscription along with the reconfigure action.
            fakeReconfigureJsonConfig = JsonUtil.toJson(config);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        // Read from the initial config before any config update is asked for, so an update
        // delivered later does not change this flag.
        ret.enableRequestPermission(ConfigUtil.getBoolean(config, "csdk.gluAds.requestPermission.location", false));
        // Defaults to false, so the event-bus config request is made unless the config explicitly
        // turns it off.
        boolean disabledConfigUpdate = ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.configUpdate", false);
        // The timeout is set in seconds and converted to milliseconds, with a default of 5.0 s.
        // For example, 2.5 gives 2500 ms, and a missing key gives 5000 ms.
        long timeoutMillis = (long)(ConfigUtil.getDouble(config, "csdk.gluAds.configUpdate.timeoutInSec", 5.0D) * 1000.0D);
        // Gives the shared bus unless csdk.gluAds.disabled.eventBus is true; in that case the
        // disconnected bus is used, and the else branch below runs.
        GluEventBus eventBus = eventBus(config);
        if (eventBus.isConnected() && !disabledConfigUpdate) {
            // With a connected bus, creation waits for reconfigureAction to be called; the initial
            // config is not used directly on this path.
            ConfigGetterEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, reconfigureAction, fakeReconfigureJsonConfig)
                    .requestConfig(timeoutMillis);
        } else {
            // create the ads off the calling thread
            this.log.d("CONFIG.RECONFIGURE", "sdk", "gluAds", "source", "APP-NO-EB");
            (new Thread() {
                public void run() {
                    doCreateQueuingAdvertising(ret, activityGetter, config, runtimeConfig, initializationTimestamp);
                }
            }).start();
        }

        // Calls made on the returned object before delegateTo runs are held by QueuingAdvertising.
        return ret;
    }

    @Nullable
    private static Map<String, Object> configSdk(@NonNull Map<String, Object> config) {
        // Every other config helper starts from this csdk.gluAds sub-map. It can be null when the
        // config lacks that section, so callers pass it on to ConfigUtil lookups.
        return ConfigUtil.getMap(config, "csdk.gluAds");
    }

    @Nullable
    private static Map<String, Object> configComponents(@NonNull Map<String, Object> config) {
        // Maps each component name, such as interstitial or banner, to the network name that
        // should serve it.
        return ConfigUtil.getMap(configSdk(config), "components");
    }

    @Nullable
    private static Map<String, Object> configDisabled(@NonNull Map<String, Object> config) {
        // Map of disabled flags: whole networks (moPub), network-plus-component keys
        // (moPubInterstitial), and features such as advancedBidding or moPubImpressionData.
        return ConfigUtil.getMap(configSdk(config), "disabled");
    }

    @NonNull
    private static Future<?> disabledFuture() {
        // Returned by each network set-up method that does not start its SDK, so its KillSwitch
        // entry is a future that has already failed with DisabledException.
        return Futures.failed(new DisabledException());
    }

    /**
     * Checks the disabled map under two keys: the bare component name, and the name followed by
     * the type with its first letter upper-cased. For example, component moPub with type
     * interstitial checks disabled.moPub and disabled.moPubInterstitial. An empty type checks only
     * the bare name.
     */
    private static boolean isComponentDisabled(@NonNull Map<String, Object> config, @NonNull String component, @NonNull String type) {
        String disabledByComponentAndType = component + (type != null && type.length() > 0 ? type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1) : "");
        Map<String, Object> disabled = configDisabled(config);
        return ConfigUtil.getBoolean(disabled, component) || ConfigUtil.getBoolean(disabled, disabledByComponentAndType);
    }

    @Nullable
    private static String getFacebookAdsDeviceIdHash(@NonNull Context context) {
        final String PREFS_NAME = "FBAdPrefs";
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String hashCode = sharedPreferences.getString("deviceIdHash", null);
        if (TextUtils.isEmpty(hashCode)) {
            hashCode = Common.uuid();
        }

        return hashCode;
    }

    @NonNull
    private static Map<String, String> mapSSFromConfig(@Nullable Map<String, Object> config) {
        Map<String, String> ret = Common.createMap();
        if (config != null) {
            Iterator<Map.Entry<String, Object>> iterator = config.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                ret.put(entry.getKey(), (String) entry.getValue());
            }
        }

        return ret;
    }

    /**
     * Leaves components whose factory returned null out of the map, so unconfigured components get
     * no handler key at all.
     */
    private static void putIfNotNull(Map<String, IAdvertising> map, String tag, IAdvertising instance) {
        if (instance != null) {
            map.put(tag, instance);
        }

    }

    /**
     * Builds the proxy chain. At present it holds only the suppression-rules proxy, which gets the
     * initial timestamp taken in createAdvertising.
     */
    private static List<AdvertisingProxy> createProxies(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @NonNull Long initializationTimestamp) {
        return Arrays.asList(new SuppressionRulesProxy(activityGetter, config, initializationTimestamp));
    }

    /**
     * Wraps from the last proxy to the first, so the first list entry ends up outermost. For a
     * list [A, B]: B is set up around the target, then A around B, and A is returned.
     */
    private static IAdvertising wireProxies(IAdvertising target, List<AdvertisingProxy> proxies) {
        for (int i = proxies.size() - 1; i >= 0; --i) {
            AdvertisingProxy proxy = proxies.get(i);
            proxy.init(target);
            target = proxy;
        }

        return target;
    }

    private static GluEventBus eventBus(Map<String, Object> config) {
        // Chosen from the same key both at creation and when GluAdsEventHandler subscribes, so
        // both use the same bus.
        return ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.eventBus", false) ? GluEventBus.DISCONNECTED : GluEventBus.SHARED;
    }

    private static Map<String, Object> getConfigMapVariant(Map<String, Object> config, String key, boolean tablet, Map<String, Object> defaultValues) {
        // Looks for a form-factor-specific key first, then falls back to the plain key. For
        // example, key moPub.bannerPlacementMapping on a tablet tries
        // moPub.bannerPlacementMappingTablet, then moPub.bannerPlacementMapping, then
        // defaultValues.
        String variantKey = key + (tablet ? "Tablet" : "Phone");
        Map<String, Object> ret = ConfigUtil.getMap(config, variantKey, null);
        return ret != null ? ret : ConfigUtil.getMap(config, key, defaultValues);
    }

    private static String getAnyMoPubAdUnitId(@NonNull Map<String, Object> config, boolean tablet) {
        // MoPub's SDK configuration needs one ad unit ID. It takes any value from the rewarded
        // mapping first and the interstitial mapping second; which entry counts as first depends
        // on the map's iteration order.
        Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "moPub.rewardedInterstitialPlacementMapping", tablet, null);
        if (!Common.isEmpty(mapping)) {
            return mapping.values().iterator().next().toString();
        } else {
            mapping = getConfigMapVariant(configSdk(config), "moPub.interstitialPlacementMapping", tablet, null);
            if (Common.isEmpty(mapping)) {
                // Thrown during network setup, which makes the whole creation fail on the worker
                // thread whenever MoPub is enabled but has neither mapping.
                throw new IllegalConfigurationException("MoPub does not have placement mapping to get default ad unit ID.");
            } else {
                return mapping.values().iterator().next().toString();
            }
        }
    }

    /**
     * The result becomes a string flag in MoPub's per-adapter parameters. For example, if
     * disabled.advancedBidding is false and disabled.tapjoyAdvancedBidding is true, tapjoy gets
     * false while the others stay true.
     */
    private static boolean isAdNetworkEnabledForAdvancedBidding(String adNetwork, Map<String, Object> config) {
        // AB can be turned off globally using csdk.gluAds.disabled.advancedBidding
        return !ConfigUtil.getBoolean(configDisabled(config), "advancedBidding")
                && !isComponentDisabled(config, adNetwork, "advancedBidding");
    }

    /**
     * Matching ignores case. For example, Landscape gives 1, PORTRAIT gives 0, and null, empty or
     * any other text gives 2.
     */
    private static int convertToAdColonyAdOrientation(String orientationStr)
    {
        // parse orientation: 0 portrait, 1 landscape, 2 (all) by default
        if (!TextUtils.isEmpty(orientationStr))
        {
            if (TextUtils.equals(orientationStr.toLowerCase(Locale.ENGLISH), "portrait"))
            {
                return 0;
            }
            else if (TextUtils.equals(orientationStr.toLowerCase(Locale.ENGLISH), "landscape"))
            {
                return 1;
            }
        }
        return 2;
    }

    //
    // PRIVATE NON STATIC METHODS
    //
    private void doCreateQueuingAdvertising(@NonNull QueuingAdvertising ret, @NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, long initializationTimestamp) {
        // A RuntimeException thrown during creation destroys the queuing object before it is
        // rethrown, so it does not stay empty and waiting forever.
        try {
            ret.delegateTo(doCreateAdvertising(activityGetter, config, runtimeConfig, initializationTimestamp));
        } catch (RuntimeException e) {
            ret.destroy();
            throw Common.propagate(e);
        }
    }

    /**
     * Does the whole build on the calling worker thread. Networks are started first, then
     * component managers, handlers, event-bus wiring and proxies, in that order. The returned
     * object is the outermost proxy, not the AdvertisingImpl itself.
     */
    private IAdvertising doCreateAdvertising(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, long initializationTimestamp) {
        // The global kill flag stops all work, so no network SDK starts and no Activity is
        // requested.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAds")) {
            YLoggers.sdkConfiguration(this.log, "gluAds", "enabled", false);
            return new DummyAdvertising();
        }
        // The application context is used for the Facebook and AppLovin setup, and to decide the
        // tablet flag that chooses between Tablet and Phone placement mappings.
        Context context = Common.call(activityGetter).getApplicationContext();
        boolean tablet = DeviceUtil.isTablet(context);
        KillSwitch killSwitch = new KillSwitch();
        DebugSettings debugSettings = new DebugSettings();
        // This one flag is passed as isDebug to every network. It turns on test modes, verbose
        // logging and the debug-only privacy log lines.
        debugSettings.isToastEnabled = ConfigUtil.getBoolean(configSdk(config), "debug.all");
        CustomSettings customSettings = new CustomSettings();

        // Falls back to a no-op broadcast manager when GluBroadcastManager is not supported, so
        // the privacy broadcasts below can always be sent.
        IBroadcastManger broadcastManager = GluBroadcastManager.isSupported() ? GluBroadcastManager.getInstance(Common.call(activityGetter).getApplicationContext()) : DummyBroadcastManger.INSTANCE;
        final AdvertisingImpl ret = new AdvertisingImpl(broadcastManager);

        // The starting privacy status comes only from the two debug flags, both false by default,
        // plus two false values. Each network's privacy updater is applied once with it during
        // setup.
        boolean privacyStatusGdprApplies = ConfigUtil.getBoolean(configSdk(config), "debug.gdprApplies", false);
        boolean privacyStatusGdprConsent = ConfigUtil.getBoolean(configSdk(config), "debug.hasConsent", false);
        PrivacyStatus privacyStatus = new PrivacyStatus(privacyStatusGdprApplies, privacyStatusGdprConsent, false, false);

        // MoPub starts first. It may throw IllegalConfigurationException when no placement mapping
        // exists, which stops all later network setup.
        killSwitch.moPubEnabled = initializeMoPub(activityGetter, config, runtimeConfig, tablet, killSwitch, debugSettings, customSettings, privacyStatus, ret);
        killSwitch.facebookAudienceNetworkEnabled = createFacebook(context, config, debugSettings.isToastEnabled, privacyStatus, ret);
        killSwitch.adMobEnabled = createAdMob(activityGetter, config, debugSettings.isToastEnabled, customSettings, privacyStatus, ret);
        killSwitch.adColonyEnabled = createAdColony(activityGetter, config, debugSettings.isToastEnabled, privacyStatus, ret);
        killSwitch.ironSourceEnabled = createIronSource(activityGetter, config, debugSettings.isToastEnabled, privacyStatus, ret);
        killSwitch.mintegralEnabled = createMintegral(activityGetter, config, debugSettings.isToastEnabled, privacyStatus, ret);
        killSwitch.unityAdsEnabled = createUnityAds(activityGetter, config, debugSettings.isToastEnabled, privacyStatus, ret);
        // Must run before createOfferWallOrDie, because createTapjoy sets
        // customSettings.tapjoyConnectState and the Tapjoy offer wall manager later registers
        // itself on it.
        killSwitch.tapjoyEnabled = createTapjoy(activityGetter, config, runtimeConfig, customSettings, debugSettings.isToastEnabled, privacyStatus, ret);
        killSwitch.tapResearchEnabled = createTapResearch(activityGetter, config, runtimeConfig, customSettings, debugSettings.isToastEnabled, privacyStatus, ret);
        // Stores the AppLovin SDK key in customSettings for the managers built below.
        killSwitch.appLovinEnabled = createAppLovin(context,config, customSettings, debugSettings.isToastEnabled, privacyStatus, ret);

        final LoadingScreen loadingScreen = new LoadingScreen();
        // On by default; a true disabled.offerWallLoadingIndicator stops the loading screen from
        // being initialized and keeps it out of onInit.
        final boolean useLoadingScreen = !ConfigUtil.getBoolean(configSdk(config), "disabled.offerWallLoadingIndicator", false);
        if (useLoadingScreen) {
            // initialize the loading screen on the UI thread
            FutureTask<Void> futureTask = new FutureTask<>(new Callable<Void>() {
                public Void call() throws Exception {
                    try {
                        loadingScreen.initialize(Common.call(activityGetter));
                        return null;
                    } catch (Throwable e) {
                        YLoggers.sdkConfigurationError(GluAdsFactory.this.log, "offerWall", "l", "gluAds", "e", e);
                        throw e;
                    }
                }
            });
            Common.runOnUIThread(futureTask);
        }

        // Only true when the loading screen is in use and the in-app-message indicator is not
        // separately turned off.
        final boolean inAppMessageAdLoadingIndicator = useLoadingScreen && !ConfigUtil.getBoolean(configSdk(config), "disabled.inAppMessageAdLoadingIndicator", false);
        // Each factory below returns null when its component is not configured, and throws when
        // the component names an unsupported or disabled network. A throw aborts the build.
        IAdvertising interstitialManager = createInterstitialOrDie(activityGetter, config, killSwitch, debugSettings, tablet, customSettings);
        IAdvertising rewardedInterstitialManager = createRewardedInterstitialOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, customSettings);
        IAdvertising offerWallManager = createOfferWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, loadingScreen, customSettings);
        IAdvertising surveyWallManager = createSurveyWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, loadingScreen, customSettings);
        IAdvertising bannerManager = createBannerOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, customSettings);
        // The keys are the component names used in the config, with one entry per component that
        // got a manager.
        Map<String, IAdvertising> componentHandlers = Common.createMap();
        putIfNotNull(componentHandlers, "interstitial", interstitialManager);
        putIfNotNull(componentHandlers, "rewardedInterstitial", rewardedInterstitialManager);
        putIfNotNull(componentHandlers, "offerWall", offerWallManager);
        putIfNotNull(componentHandlers, "surveyWall", surveyWallManager);
        putIfNotNull(componentHandlers, "banner", bannerManager);
        ret.setComponentHandlers(componentHandlers);
        YLoggers.sdkConfiguration(this.log, "gluAds", "handlers", componentHandlers.keySet());

        // The rewards key is built from the component name. For example, moPub gives
        // moPub.rewards. With no rewarded component the key becomes null.rewards, and the lookup
        // falls back to the empty map.
        final String rewardedInterstitialComponent = ConfigUtil.getString(configComponents(config), "rewardedInterstitial");
        final Map<String, Object> defaultRewards = ConfigUtil.getMap(configSdk(config),rewardedInterstitialComponent + ".rewards", Collections.emptyMap());
        final Map<String, Object> defaultFrequency = ConfigUtil.getMap(configSdk(config),"frequency", Collections.emptyMap());
        // Subscribes on the same bus choice as createAdvertising, with the global token, and is
        // passed to initialize as a third argument.
        final GluAdsEventHandler eh = GluAdsEventHandler.subscribe(eventBus(config), GluEventBus.GLOBAL_TOKEN, ret);
        // The first runnable announces init, with the loading screen only when the in-app
        // indicator is on, and asks for reward and frequency config, using the config defaults as
        // JSON. The second runnable unsubscribes.
        ret.initialize(new Runnable() {
            public void run() {
                eh.onInit("1.17.0-5c8b6f8", inAppMessageAdLoadingIndicator ? loadingScreen : null);
                eh.requestRewardConfig(JsonUtil.toJson(defaultRewards));
                eh.requestFrequencyConfig(JsonUtil.toJson(defaultFrequency));
            }
        }, new Runnable() {
            public void run() {
                eh.onDestroy();
            }
        }, eh);

        // Set the publisher provided unique id
        boolean setUidFromRtConf = !ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.setUIDFromRTConf", true);
        // The disabled flag defaults to true, so the runtime userIdentifier is applied only when
        // the config sets disabled.setUIDFromRTConf to false and the identifier is not null.
        String publisherUserId = ConfigUtil.getString(runtimeConfig, "userIdentifier");
        if (setUidFromRtConf && publisherUserId != null) {
            ret.setUserIdentifier(publisherUserId, null);
        }

        // Proxies are wired last, around the fully set up AdvertisingImpl.
        return wireProxies(ret, createProxies(activityGetter, config, initializationTimestamp));
    }

    /**
     * Builds the interstitial manager for the network named under components.interstitial. An
     * empty name returns null, and any name other than moPub, amazon or adMob throws
     * IllegalConfigurationException.
     */
    @Nullable
    private IAdvertising createInterstitialOrDie(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @NonNull KillSwitch killSwitch, @NonNull DebugSettings debugSettings, boolean tablet, @Nullable CustomSettings customSettings) {
        
        String interstitialComponent = ConfigUtil.getString(configComponents(config), "interstitial");
        if (TextUtils.isEmpty(interstitialComponent)) {
            YLoggers.componentConfiguration(this.log, "interstitial", "enabled", false);
            return null;
        } else {
            IAdvertising ret;
            // Both moPub and amazon take the MoPub path and are checked against the moPub disabled
            // flags.
            if (!TextUtils.equals(interstitialComponent, "moPub") && !TextUtils.equals(interstitialComponent, "amazon")) {
                if (!TextUtils.equals(interstitialComponent, "adMob")) {
                    YLoggers.componentConfigurationError(this.log, "interstitial", "l", "gluAds", "e", "unsupportedType", "v", interstitialComponent);
                    throw new IllegalConfigurationException("Unsupported interstitial type: " + interstitialComponent + ".");
                } else if (isComponentDisabled(config, "adMob", "interstitial")) {
                    throw new IllegalConfigurationException("AdMob is disabled.");
                } else {
                    ret = this.createAdMobInterstitialManager(activityGetter, config, killSwitch, debugSettings, tablet, customSettings);
                    YLoggers.componentConfiguration(this.log, "interstitial", "l", "gluAds", "v", interstitialComponent);
                    return ret;
                }
            } else if (isComponentDisabled(config, "moPub", "interstitial")) {
                throw new IllegalConfigurationException("MoPub is disabled.");
            } else {
                ret = this.createMoPubInterstitialManager(activityGetter, config, killSwitch, debugSettings, tablet, customSettings);
                YLoggers.componentConfiguration(this.log, "interstitial", "l", "gluAds", "v", interstitialComponent);
                return ret;
            }
        }
    }

    /**
     * Returns a no-op object when MoPub is disabled or the API level is below 16. It throws when
     * the interstitial placement mapping for this form factor is missing or empty.
     */
    @NonNull
    private IAdvertising createMoPubInterstitialManager(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @NonNull KillSwitch killSwitch, @NonNull DebugSettings debugSettings, boolean tablet, @NonNull CustomSettings customSettings) {
        Map<String, Object> disabled = configDisabled(config);
        if (ConfigUtil.getBoolean(disabled, "moPub")) {
            YLoggers.sdkConfiguration(this.log, "moPub", "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        } else {
            // The API-level check sits before the mapping check, so an old device gets a no-op
            // object even when the config has no mapping.
            boolean sdkCompatible = Build.VERSION.SDK_INT >= 16;
            if (!sdkCompatible) {
                YLoggers.sdkConfiguration(this.log, "moPub", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
                return new DummyAdvertising();
            } else {
                Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "moPub.interstitialPlacementMapping", tablet, null);
                if (Common.isEmpty(mapping)) {
                    throw new IllegalConfigurationException("MoPub does not have placement mapping.");
                } else {
                    // The * entry is taken out of the mapping and becomes the default ad unit. For
                    // example, {"*":"A","levelEnd":"B"} leaves {"levelEnd":"B"} with default A;
                    // without *, the default is null.
                    Map<String, String> stringMapping = mapSSFromConfig(mapping);
                    String defaultAdUnit = stringMapping.remove("*");
                    // Impression data is included unless disabled.moPubImpressionData is true.
                    boolean includeImpressionData = !ConfigUtil.getBoolean(disabled, "moPubImpressionData", false);
                    YLoggers.sdkConfiguration(this.log, "moPub", "l", "gluAds", "mapping", stringMapping, "default", defaultAdUnit, "enabled", true);
                    return new MoPubInterstitialManager(activityGetter, stringMapping, defaultAdUnit, killSwitch, debugSettings, customSettings, includeImpressionData);
                }
            }
        }
    }

    /**
     * Needs API level 14 or higher. Otherwise it returns a no-op object, and it throws when the
     * AdMob interstitial mapping is missing or empty. It does not check the AdMob disabled flag;
     * createInterstitialOrDie checks that before calling here.
     */
    @NonNull
    private IAdvertising createAdMobInterstitialManager(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @NonNull KillSwitch killSwitch, @NonNull DebugSettings debugSettings, boolean tablet, @NonNull CustomSettings customSettings) {
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 14;
        if (!sdkCompatible) {
            YLoggers.sdkConfiguration(this.log, "adMob", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return new DummyAdvertising();
        } else {
            Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "adMob.interstitialPlacementMapping", tablet, null);
            if (Common.isEmpty(mapping)) {
                throw new IllegalConfigurationException("AdMob does not have placement mapping.");
            } else {
                Map<String, String> stringMapping = mapSSFromConfig(mapping);
                String defaultAdUnit = stringMapping.remove("*");
                YLoggers.sdkConfiguration(this.log, "adMob", "l", "gluAds", "mapping", stringMapping, "default", defaultAdUnit, "enabled", true);
                return new AdMobInterstitialManager(activityGetter, stringMapping, defaultAdUnit, killSwitch, debugSettings, customSettings);
            }
        }
    }

    /**
     * Only moPub and adMob are accepted. An empty component returns null, and any other name is
     * logged as an error and throws.
     */
    @Nullable
    private IAdvertising createRewardedInterstitialOrDie(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, @NonNull KillSwitch killSwitch, @NonNull DebugSettings debugSettings, boolean tablet, @NonNull CustomSettings customSettings) {
        String rewardedInterstitialComponent = ConfigUtil.getString(configComponents(config), "rewardedInterstitial");
        if (TextUtils.isEmpty(rewardedInterstitialComponent)) {
            YLoggers.componentConfiguration(this.log, "rewardedInterstitial", "enabled", false);
            return null;
        } else {
            IAdvertising ret;
            if (TextUtils.equals(rewardedInterstitialComponent, "moPub")) {
                if (isComponentDisabled(config, "moPub", "rewardedInterstitial")) {
                    throw new IllegalConfigurationException("MoPub is disabled.");
                } else {
                    ret = this.createMoPubRewardedInterstitialManager(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, customSettings);
                    YLoggers.componentConfiguration(this.log, "rewardedInterstitial", "l", "gluAds", "v", rewardedInterstitialComponent);
                    return ret;
                }
            } else if (!TextUtils.equals(rewardedInterstitialComponent, "adMob")) {
                YLoggers.componentConfigurationError(this.log, "rewardedInterstitial", "l", "gluAds", "e", "unsupportedType", "v", rewardedInterstitialComponent);
                throw new IllegalConfigurationException("Unsupported rewardedInterstitial type: " + rewardedInterstitialComponent + ".");
            } else if (isComponentDisabled(config, "adMob", "rewardedInterstitial")) {
                throw new IllegalConfigurationException("AdMob is disabled.");
            } else {
                ret = this.createAdMobRewardedInterstitialManager(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, customSettings);
                YLoggers.componentConfiguration(this.log, "rewardedInterstitial", "l", "gluAds", "v", rewardedInterstitialComponent);
                return ret;
            }
        }
    }

    /**
     * Builds the MoPub rewarded manager from the rewarded mapping, the rewards parsed from
     * moPub.rewards, and the rewarded frequency defaults.
     */
    @NonNull
    private IAdvertising createMoPubRewardedInterstitialManager(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, @NonNull KillSwitch killSwitch, @NonNull DebugSettings debugSettings, boolean tablet, @NonNull CustomSettings customSettings) {
        Map<String, Object> disabled = configDisabled(config);
        if (ConfigUtil.getBoolean(disabled, "moPub")) {
            YLoggers.sdkConfiguration(this.log, "moPub", "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        } else {
            boolean sdkCompatible = Build.VERSION.SDK_INT >= 16;
            if (!sdkCompatible) {
                YLoggers.componentConfiguration(this.log, "rewardedInterstitial", "l", "gluAds", "v", Build.VERSION.SDK_INT);
                return new DummyAdvertising();
            } else {
                Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "moPub.rewardedInterstitialPlacementMapping", tablet, null);
                if (Common.isEmpty(mapping)) {
                    throw new IllegalConfigurationException("MoPub does not have placement mapping.");
                } else {
                    Map<String, String> stringMapping = mapSSFromConfig(mapping);
                    String defaultAdUnit = stringMapping.remove("*");
                    // Rewards are read from the MoPub-specific key inside the SDK section.
                    Map<String, Reward> rewards = RewardUtil.parseRewardListFromConfig(ConfigUtil.getMap(configSdk(config), "moPub.rewards"));
                    boolean includeImpressionData = !ConfigUtil.getBoolean(disabled, "moPubImpressionData", false);
                    // The disabled flag defaults to true, so the user ID is left out unless the
                    // config sets disabled.splitGEMSUserID to false.
                    boolean includeUserID = !ConfigUtil.getBoolean(disabled, "splitGEMSUserID", true);
                    YLoggers.componentConfiguration(this.log, "rewardedInterstitial", "l", "gluAds", "mapping", stringMapping, "default", defaultAdUnit);
                    // May be null when no frequency.rewardedInterstitial map is set.
                    Map<String, Object> defaultFrequency = ConfigUtil.getMap(configSdk(config), "frequency.rewardedInterstitial", null);
                    return new MoPubRewardedInterstitialManager(activityGetter, stringMapping, defaultAdUnit, killSwitch, debugSettings, customSettings, rewards, defaultFrequency, includeImpressionData, includeUserID);
                }
            }
        }
    }

    /**
     * Same structure as the MoPub rewarded manager, but it needs API level 14, reads
     * adMob.rewards, and passes no impression-data or frequency settings.
     */
    @NonNull
    private IAdvertising createAdMobRewardedInterstitialManager(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, @NonNull KillSwitch killSwitch, @NonNull DebugSettings debugSettings, boolean tablet, @NonNull CustomSettings customSettings) {
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 14;
        if (!sdkCompatible) {
            YLoggers.componentConfiguration(this.log, "rewardedInterstitial", "l", "gluAds", "v", Build.VERSION.SDK_INT);
            return new DummyAdvertising();
        } else {
            Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "adMob.rewardedInterstitialPlacementMapping", tablet, null);
            if (Common.isEmpty(mapping)) {
                throw new IllegalConfigurationException("AdMob does not have placement mapping.");
            } else {
                Map<String, String> stringMapping = mapSSFromConfig(mapping);
                String defaultAdUnit = stringMapping.remove("*");
                Map<String, Reward> rewards = RewardUtil.parseRewardListFromConfig(ConfigUtil.getMap(configSdk(config), "adMob.rewards"));
                boolean includeUserID = !ConfigUtil.getBoolean(configDisabled(config), "splitGEMSUserID", true);
                YLoggers.componentConfiguration(this.log, "rewardedInterstitial", "l", "gluAds", "mapping", stringMapping, "default", defaultAdUnit);
                return new AdMobRewardedInterstitialManager(activityGetter, stringMapping, defaultAdUnit, killSwitch, debugSettings, customSettings, rewards, includeUserID);
            }
        }
    }

    /**
     * Any of the three accepted names builds the Tapjoy offer wall manager and checks only the
     * Tapjoy disabled flags. An empty name returns null.
     */
    @Nullable
    private IAdvertising createOfferWallOrDie(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, @NonNull KillSwitch killSwitch, @NonNull DebugSettings debugSettings, boolean tablet, LoadingScreen loadingScreen, @Nullable CustomSettings customSettings) {
        String offerWallComponent = ConfigUtil.getString(configComponents(config), "offerWall");
        if (TextUtils.isEmpty(offerWallComponent)) {
            YLoggers.componentConfiguration(this.log, "offerWall", "enabled", false);
            return null;
        } else {
            if (!TextUtils.equals(offerWallComponent, "tapjoy") && !TextUtils.equals(offerWallComponent, "moPub") && !TextUtils.equals(offerWallComponent, "fyber")) {
                YLoggers.componentConfigurationError(this.log, "offerWall", "l", "gluAds", "e", "unsupportedType", "v", offerWallComponent);
                throw new IllegalConfigurationException("Unsupported offerWall type: " + offerWallComponent + ".");
            } else if (isComponentDisabled(config, "tapjoy", "offerWall")) {
                throw new IllegalConfigurationException("Tapjoy is disabled.");
            } else {
                YLoggers.componentConfiguration(this.log, "offerWall", "l", "gluAds", "v", offerWallComponent);
                return this.createTapjoyOfferWallManager(activityGetter, config, runtimeConfig, loadingScreen, tablet, customSettings);
            }
        }
    }

    /**
     * tapResearch and tapjoy are the accepted survey wall networks. Each is checked against its
     * own disabled flags before its manager is built.
     */
    @Nullable
    private IAdvertising createSurveyWallOrDie(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, @NonNull KillSwitch killSwitch, @NonNull DebugSettings debugSettings, boolean tablet, LoadingScreen loadingScreen, @Nullable CustomSettings customSettings) {
        String surveyWallComponent = ConfigUtil.getString(configComponents(config), "surveyWall");
        if (TextUtils.isEmpty(surveyWallComponent)) {
            YLoggers.componentConfiguration(this.log, "surveyWall", "enabled", false);
            return null;
        } else {
            if (TextUtils.equals(surveyWallComponent, "tapResearch")) {
                if (isComponentDisabled(config, "tapResearch", "surveyWall")) {
                    throw new IllegalConfigurationException("TapResearch is disabled.");
                } else {
                    YLoggers.componentConfiguration(this.log, "surveyWall", "l", "gluAds", "v", surveyWallComponent);
                    return this.createTapResearchSurveyWallManager(activityGetter, config, runtimeConfig, loadingScreen, tablet, customSettings);
                }
            } else if (!TextUtils.equals(surveyWallComponent, "tapjoy")) {
                YLoggers.componentConfigurationError(this.log, "surveyWall", "l", "gluAds", "e", "unsupportedType", "v", surveyWallComponent);
                throw new IllegalConfigurationException("Unsupported surveyWall type: " + surveyWallComponent + ".");
            } else if (isComponentDisabled(config, "tapjoy", "surveyWall")) {
                throw new IllegalConfigurationException("Tapjoy is disabled.");
            } else {
                YLoggers.componentConfiguration(this.log, "surveyWall", "l", "gluAds", "v", surveyWallComponent);
                return this.createTapjoySurveyWallManager(activityGetter, config, runtimeConfig, loadingScreen, tablet, customSettings);
            }
        }
    }

    /**
     * Banners are served only through MoPub; any other non-empty name throws.
     */
    @Nullable
    private IAdvertising createBannerOrDie(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, @NonNull KillSwitch killSwitch, @NonNull DebugSettings debugSettings, boolean tablet, @NonNull CustomSettings customSettings) {
        String bannerComponent = ConfigUtil.getString(configComponents(config), "banner");
        if (TextUtils.isEmpty(bannerComponent)) {
            YLoggers.componentConfiguration(this.log, "banner", "enabled", false);
            return null;
        } else if (!TextUtils.equals(bannerComponent, "moPub")) {
            YLoggers.componentConfiguration(this.log, "banner", "l", "gluAds", "e", "unsupportedType", "v", bannerComponent);
            throw new IllegalConfigurationException("Unsupported banner type: " + bannerComponent + ".");
        } else if (isComponentDisabled(config, "moPub", "banner")) {
            throw new IllegalConfigurationException("MoPub is disabled.");
        } else {
            IAdvertising ret = this.createMoPubBannerManager(activityGetter, config, killSwitch, debugSettings, tablet, customSettings);
            YLoggers.componentConfiguration(this.log, "banner", "l", "gluAds", "v", bannerComponent);
            return ret;
        }
    }

    /**
     * The banner manager also gets the banner height in pixels. It has the same disabled,
     * API-level and mapping rules as the MoPub interstitial manager.
     */
    @NonNull
    private IAdvertising createMoPubBannerManager(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @NonNull KillSwitch killSwitch, @NonNull DebugSettings debugSettings, boolean tablet, @NonNull CustomSettings customSettings) {
        Map<String, Object> disabled = configDisabled(config);
        if (ConfigUtil.getBoolean(disabled, "moPub")) {
            YLoggers.sdkConfiguration(this.log, "moPub", "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        } else {
            boolean sdkCompatible = Build.VERSION.SDK_INT >= 16;
            if (!sdkCompatible) {
                YLoggers.sdkConfiguration(this.log, "moPub", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
                return new DummyAdvertising();
            } else {
                Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "moPub.bannerPlacementMapping", tablet, null);
                if (Common.isEmpty(mapping)) {
                    throw new IllegalConfigurationException("MoPub does not have banner placement mapping.");
                } else {
                    Map<String, String> stringMapping = mapSSFromConfig(mapping);
                    String defaultAdUnit = stringMapping.remove("*");
                    // Read by its full dotted path from the root config, with a default of 50
                    // pixels.
                    int pixelHeight = ConfigUtil.getInteger(config, "csdk.gluAds.moPub.bannerPixelHeight", 50);
                    boolean includeImpressionData = !ConfigUtil.getBoolean(disabled, "moPubImpressionData", false);
                    YLoggers.sdkConfiguration(this.log, "moPub", "l", "gluAds", "mapping", stringMapping, "default", defaultAdUnit, "enabled", true);
                    return new MoPubBannerManager(activityGetter, stringMapping, defaultAdUnit, pixelHeight, killSwitch, debugSettings, customSettings, includeImpressionData);
                }
            }
        }
    }

    /**
     * Returns a no-op object on an API level below 14 or with no Tapjoy SDK key, so the offer wall
     * silently does nothing in those cases. It throws only when the key exists but the mapping
     * does not.
     */
    @Nullable
    private IAdvertising createTapjoyOfferWallManager(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, @Nullable LoadingScreen loadingScreen, boolean tablet, @Nullable CustomSettings customSettings) {
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 14;
        if (!sdkCompatible) {
            return new DummyAdvertising();
        } else {
            String tapjoySdkKey = ConfigUtil.getString(configSdk(config), "tapjoy.sdkKey");
            if (TextUtils.isEmpty(tapjoySdkKey)) {
                return new DummyAdvertising();
            } else {
                Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "tapjoy.offerWallPlacementMapping", tablet, null);
                if (Common.isEmpty(mapping)) {
                    throw new IllegalConfigurationException("Tapjoy does not have offer wall placement mapping.");
                } else {
                    Map<String, String> stringMapping = mapSSFromConfig(mapping);
                    String defaultAdUnit = stringMapping.remove("*");
                    TapjoyOfferWallManager result = new TapjoyOfferWallManager(activityGetter, stringMapping, defaultAdUnit, loadingScreen);
                    // Registers the manager on the connect state that createTapjoy made earlier.
                    // The Tapjoy connect callbacks clear this listener again.
                    customSettings.tapjoyConnectState.setListener(result);
                    return result;
                }
            }
        }
    }

    /**
     * Uses the same SDK-key gate as the offer wall, but reads the survey wall mapping, and the
     * manager is not registered on the connect state.
     */
    @Nullable
    private IAdvertising createTapjoySurveyWallManager(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, @Nullable LoadingScreen loadingScreen, boolean tablet, @Nullable CustomSettings customSettings) {
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 14;
        if (!sdkCompatible) {
            return new DummyAdvertising();
        } else {
            String tapjoySdkKey = ConfigUtil.getString(configSdk(config), "tapjoy.sdkKey");
            if (TextUtils.isEmpty(tapjoySdkKey)) {
                return new DummyAdvertising();
            } else {
                Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "tapjoy.surveyWallPlacementMapping", tablet, null);
                if (Common.isEmpty(mapping)) {
                    throw new IllegalConfigurationException("Tapjoy does not have offer wall placement mapping.");
                } else {
                    Map<String, String> stringMapping = mapSSFromConfig(mapping);
                    String defaultAdUnit = stringMapping.remove("*");
                    return new TapjoySurveyWallManager(activityGetter, stringMapping, defaultAdUnit, loadingScreen);
                }
            }
        }
    }

    /**
     * Needs API level 16 and a TapResearch API token, or it returns a no-op object. It throws when
     * the survey wall mapping is missing or empty.
     */
    @Nullable
    private IAdvertising createTapResearchSurveyWallManager(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, @Nullable LoadingScreen loadingScreen, boolean tablet, @Nullable CustomSettings customSettings) {
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 16;
        if (!sdkCompatible) {
            return new DummyAdvertising();
        } else {
            String apiToken = ConfigUtil.getString(configSdk(config), "tapResearch.apiToken");
            if (TextUtils.isEmpty(apiToken)) {
                return new DummyAdvertising();
            } else {
                Map<String, Object> mapping = getConfigMapVariant(configSdk(config), "tapResearch.surveyWallPlacementMapping", tablet, null);
                if (Common.isEmpty(mapping)) {
                    throw new IllegalConfigurationException("TapResearch does not have survey wall placement mapping.");
                } else {
                    Map<String, String> stringMapping = mapSSFromConfig(mapping);
                    String defaultAdUnit = stringMapping.remove("*");
                    // Extra data from the user ID is kept unless the config sets
                    // csdk.gluAds.tapResearch.disabled.keepExtraDataFromUserID to true.
                    boolean useExtendData = !ConfigUtil.getBoolean(config, "csdk.gluAds.tapResearch.disabled.keepExtraDataFromUserID", false);
                    return new TapResearchSurveyWallManager(activityGetter, stringMapping, defaultAdUnit, loadingScreen, useExtendData);
                }
            }
        }
    }

    //
    // PRIVATE METHODS
    //
    @NonNull
    private Future<?> createFacebook(@NonNull Context context, @NonNull Map<String, Object> config, boolean isDebug, PrivacyStatus privacyStatus, @NonNull AdvertisingImpl ret) {
        // Starts the Audience Network SDK without waiting, so it returns an already-completed
        // future. When the network is disabled or the API level is too low, it only broadcasts the
        // disabled state and returns a failed future.
        this.log.d("SDK.VERSION", "facebookAudienceNetwork", "5.6.1");
        Map<String, Object> disabled = configDisabled(config);
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 14;

        if (ConfigUtil.getBoolean(disabled, "facebookAudienceNetwork")) {
            YLoggers.sdkConfiguration(this.log, "facebookAudienceNetwork", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "facebookAudienceNetwork", "disabled", null, ret);
            return disabledFuture();
        } else if (!sdkCompatible) {
            YLoggers.sdkConfiguration(this.log, "facebookAudienceNetwork", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "facebookAudienceNetwork", "disabled", null, ret);
            return disabledFuture();
        } else {
            // The privacy stage is marked as started before the SDK starts, and the added
            // broadcast follows once the updater exists.
            ret.updatePrivacyStage("facebookAudienceNetwork", "started");
            AudienceNetworkAds.initialize(context);
            AudienceNetworkAds.isInAdsProcess(context);
            // Test devices are cleared on every setup, so a device is registered again only when
            // debug is on.
            AdSettings.clearTestDevices();
            if (isDebug) {
                // register this device as a test device
                String deviceIdHash = getFacebookAdsDeviceIdHash(context);
                if (!TextUtils.isEmpty(deviceIdHash)) {
                    AdSettings.addTestDevice(deviceIdHash);
                }
            }

            // FacebookAudienceNetwork doesn't use internal user consent
            IAction1<PrivacyStatus> privacyStatusUpdater = new IAction1<PrivacyStatus>() {
                // Sets no consent in the SDK; when GDPR applies it only logs that it is not
                // handled.
                public void apply(PrivacyStatus privacyStatus) {
                    // GDPR PRIVACY
                    if (privacyStatus.gdprApplies) {
                        log.d("GDPR.APPLIES", "facebookAudienceNetwork", "Not handled by Glu.");
                        log.d("ADS.CONSENT", "facebookAudienceNetwork", "Not handled by Glu.");
                    }
                }
            };

            // The updater is applied here once with the starting status. Passing it to the
            // broadcast step allows status changes to run it again later.
            privacyStatusUpdater.apply(privacyStatus);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "facebookAudienceNetwork", "added", privacyStatusUpdater, ret);
            YLoggers.sdkConfiguration(this.log, "facebookAudienceNetwork", "l", "gluAds", "enabled", true, "test", isDebug);
            return Futures.successful("facebookAudienceNetwork");
        }
    }

    /**
     * Starts the AdMob SDK and returns a future that is already set when this method returns. The
     * privacy updater writes its results into customSettings.adMobPrivacyOptionsBundle for the
     * AdMob managers to use.
     */
    @NonNull
    private Future<?> createAdMob(@NonNull final Callable<Activity> activityGetter,  @NonNull Map<String, Object> config, boolean isDebug, CustomSettings customSettings, PrivacyStatus privacyStatus, @NonNull AdvertisingImpl ret) {
        Map<String, Object> disabled = configDisabled(config);
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 14;
        // The Activity is needed even on the disabled paths, because the broadcast below takes it
        // as its context.
        final Activity activity = Common.call(activityGetter);
        if (ConfigUtil.getBoolean(disabled, "adMob")) {
            YLoggers.sdkConfiguration(this.log, "adMob", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adMob", "disabled", null, ret);
            return disabledFuture();
        } else if (!sdkCompatible) {
            YLoggers.sdkConfiguration(this.log, "adMob", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adMob", "disabled", null, ret);
            return disabledFuture();
        } else {
            ret.updatePrivacyStage("adMob", "started");
            final IAction1<PrivacyStatus> privacyStatusUpdater = new IAction1<PrivacyStatus>() {
                // The updater builds a new Bundle on each call, so the stored bundle shows only
                // the latest status and nothing from earlier calls.
                @SuppressLint({"ApplySharedPref"})
                public void apply(PrivacyStatus privacyStatus) {
                    Bundle bundle = new Bundle();
                    // GDPR PRIVACY
                    if (privacyStatus.gdprApplies) {
                        if (!privacyStatus.hasConsent) {
                            // npa is set to 1 only when GDPR applies and consent is missing; with
                            // consent, the key is left out.
                            bundle.putString("npa", "1");
                        }

                        log.d("GDPR.APPLIES", "adMob", "Not handled by Glu.");
                        log.d("ADS.CONSENT", "adMob", "No getter provided by the SDK.");
                    }

                    if (privacyStatus.ccpaApplies) {
                        // rdp is 1 when the user has opted out under CCPA and 0 otherwise. The
                        // same value is saved as gad_rdp in the Activity's private preferences.
                        bundle.putString("rdp", privacyStatus.ccpaOptOut ? "1" : "0");
                        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("gad_rdp", privacyStatus.ccpaOptOut ? 1 : 0);
                        // commit writes synchronously, so the debug read just below sees the new
                        // value.
                        editor.commit();
                        if (isDebug) {
                            log.d("CCPA", "l", "adMob", "optOut", prefs.getInt("gad_rdp", 0) == 1);
                        }
                    }

                    // Replaces the shared bundle whole, including with an empty bundle when
                    // neither GDPR nor CCPA applies.
                    customSettings.adMobPrivacyOptionsBundle = bundle;
                }
            };

            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adMob", "added", privacyStatusUpdater, ret);
            Futures.SettableFuture<String> initFuture = Futures.settable();
            // The settable future is set right after initialize returns, without waiting for any
            // SDK callback.
            MobileAds.initialize(Common.call(activityGetter));
            initFuture.set("adMob");
            // Privacy runs after SDK setup, so the first bundle is ready before any manager
            // requests an ad.
            privacyStatusUpdater.apply(privacyStatus);
            YLoggers.sdkConfiguration(this.log, "adMob", "l", "gluAds", "enabled", true);
            return initFuture;
        }
    }

    /**
     * Configures AdColony with the app ID, the zone IDs, and an ad orientation taken from the
     * config. Returns a failed future when the network is disabled, the API level is below 14, or
     * the app ID is empty.
     */
    @NonNull
    private Future<?> createAdColony(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, boolean isDebug, PrivacyStatus privacyStatus, @NonNull AdvertisingImpl ret) {
        Map<String, Object> disabled = configDisabled(config);
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 14;
        String appId = ConfigUtil.getString(configSdk(config), "adColony.appId");
        final Activity activity = Common.call(activityGetter);
        if (ConfigUtil.getBoolean(disabled, "adColony")) {
            YLoggers.sdkConfiguration(this.log, "adColony", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adColony", "disabled", null, ret);
            return disabledFuture();
        } else if (!sdkCompatible) {
            YLoggers.sdkConfiguration(this.log, "adColony", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adColony", "disabled", null, ret);
            return disabledFuture();
        } else if (TextUtils.isEmpty(appId)) {
            YLoggers.sdkConfiguration(this.log, "adColony", "l", "gluAds", "enabled", false, "v", "AdColony AppID is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adColony", "disabled", null, ret);
            return disabledFuture();
        } else {
            ret.updatePrivacyStage("adColony", "started");
            // Zone IDs are required once AdColony is enabled. An empty or missing list fails the
            // Common.require check and aborts the whole build.
            List<Object> zones = ConfigUtil.getList(configSdk(config), "adColony.zoneIds", Collections.emptyList());
            Common.require(!zones.isEmpty(), "adColony.zoneIds can't be empty.");
            // Converts the zone list to the String array that configure expects. Each element must
            // be a String, or toArray throws ArrayStoreException.
            String[] keys = new String[zones.size()];
            zones.toArray(keys);
            final IAction1<PrivacyStatus> privacyStatusUpdater = new IAction1<PrivacyStatus>() {
                public void apply(PrivacyStatus privacyStatus) {
                    // Each call builds new options and sets them globally. GDPR consent is sent as
                    // 1 or 0 only when GDPR applies.
                    AdColonyAppOptions ao = new AdColonyAppOptions();
                    ao.setGDPRRequired(privacyStatus.gdprApplies);

                    if (privacyStatus.gdprApplies) {
                        ao.setGDPRConsentString(privacyStatus.hasConsent ? "1" : "0");
                    }

                    AdColony.setAppOptions(ao);
                    // log the applied options
                    if (privacyStatus.gdprApplies) {
                        log.d("GDPR.APPLIES", "adColony", AdColony.getAppOptions().getGDPRRequired());
                        log.d("ADS.CONSENT", "adColony", AdColony.getAppOptions().getGDPRConsentString());
                    }
                }
            };

            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "adColony", "added", privacyStatusUpdater, ret);
            // adOrientation is read first; when it is empty, limitOrientation is used, and when
            // that is null, the alternate spelling limitOrientaiton.
            String adOrientation = ConfigUtil.getString(configSdk(config), "adColony.adOrientation");
            String limitOrientation = ConfigUtil.getString(configSdk(config), "limitOrientation");
            if (limitOrientation == null) {
                limitOrientation = ConfigUtil.getString(configSdk(config), "limitOrientaiton"); // typo
            }

            final String rewardedInterstitialComponent = ConfigUtil.getString(configComponents(config), "rewardedInterstitial");

            AdColonyAppOptions ao = new AdColonyAppOptions();
            if (isDebug) {
                ao.setTestModeEnabled(true);
            }

            // if adOrientation is not defined, fall back to limitOrientation
            ao.setRequestedAdOrientation(convertToAdColonyAdOrientation(TextUtils.isEmpty(adOrientation) ? limitOrientation : adOrientation));

            // Configures with a new options object that sets test mode and orientation; the
            // privacy updater below then replaces the global options with its own.
            AdColony.configure(Common.call(activityGetter), ao, appId, keys);
            this.log.d("SDK.VERSION", "adColony", AdColony.getSDKVersion());

            // Set mediation network
            if (TextUtils.equals(rewardedInterstitialComponent, "moPub")) {
                // The mediation network follows the rewardedInterstitial component, and no network
                // is set for other values.
                ao.setMediationNetwork("MoPub", "1.0");
            } else if (TextUtils.equals(rewardedInterstitialComponent, "adMob")) {
                ao.setMediationNetwork("AdMob", "1.0");
            }

            // Applying privacy last means the global options end up carrying only the GDPR fields
            // the updater sets.
            privacyStatusUpdater.apply(privacyStatus);
            YLoggers.sdkConfiguration(this.log, "adColony", "l", "gluAds", "enabled", true);
            return Futures.successful("adColony");
        }
    }

    /**
     * Starts ironSource in demand-only mode for interstitials and rewarded video. It needs API
     * level 16 and an app key.
     */
    @NonNull
    private Future<?> createIronSource(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, boolean isDebug, PrivacyStatus privacyStatus, @NonNull AdvertisingImpl ret) {
        Map<String, Object> disabled = configDisabled(config);
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 16;
        String appKey = ConfigUtil.getString(configSdk(config), "ironSource.appKey");
        final Activity activity = Common.call(activityGetter);
        if (ConfigUtil.getBoolean(disabled, "ironSource")) {
            YLoggers.sdkConfiguration(this.log, "ironSource", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, ret);
            return disabledFuture();
        } else if (!sdkCompatible) {
            YLoggers.sdkConfiguration(this.log, "ironSource", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, ret);
            return disabledFuture();
        } else if (TextUtils.isEmpty(appKey)) {
            YLoggers.sdkConfiguration(this.log, "ironSource", "l", "gluAds", "enabled", false, "v", "IronSource AppKey is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, ret);
            return disabledFuture();
        } else {
            ret.updatePrivacyStage("ironSource", "started");
            // Consent is set only when GDPR applies, and the do_not_sell metadata is set only
            // under CCPA, as the text true or false.
            IAction1<PrivacyStatus> privacyStatusUpdater = new IAction1<PrivacyStatus>() {
                public void apply(PrivacyStatus privacyStatus) {
                    // GDPR PRIVACY
                    if (privacyStatus.gdprApplies) {
                        IronSource.setConsent(privacyStatus.hasConsent);
                        log.d("GDPR.APPLIES", "ironSource", "No getter provided by the SDK.");
                        log.d("ADS.CONSENT", "ironSource", "No getter provided by the SDK.");
                    }

                    if (privacyStatus.ccpaApplies) {
                        IronSource.setMetaData("do_not_sell", privacyStatus.ccpaOptOut ? "true" : "false");
                        if (isDebug) {
                            log.d("CCPA", "l", "ironSource", "optOut", "No getter provided by the SDK.");
                        }
                    }
                }
            };

            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "added", privacyStatusUpdater, ret);
            // The mediation type is built from a fixed prefix plus the version reported by the
            // MoPub adapter configuration.
            String mediationString = "mopub310SDK" + IronSourceAdapterConfiguration.getMoPubSdkVersion();
            IronSource.setMediationType(mediationString);
            // Set up on the calling worker thread with the Activity; the returned future is
            // already completed when this method returns.
            IronSource.initISDemandOnly(activity, appKey, new IronSource.AD_UNIT[]{IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO});

            this.log.d("SDK.VERSION", "ironSource", IronSourceUtils.getSDKVersion());
            privacyStatusUpdater.apply(privacyStatus);
            YLoggers.sdkConfiguration(this.log, "ironSource", "l", "gluAds", "enabled", true);
            return Futures.successful("ironSource");
        }
    }

    /**
     * Starts the Mintegral SDK when both an app key and an app ID are set. A null SDK instance
     * from the factory gives a failed future with no privacy broadcast.
     */
    @NonNull
    private Future<?> createMintegral(@NonNull final Callable<Activity> activityGetter, @NonNull Map<String, Object> config, boolean isDebug, PrivacyStatus privacyStatus, @NonNull AdvertisingImpl ret) {
        this.log.d("SDK.VERSION", "mintegral", "MAL_13.1.11");
        Map<String, Object> disabled = configDisabled(config);
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 14;
        String appKey = ConfigUtil.getString(configSdk(config), "mintegral.appKey");
        String appId = ConfigUtil.getString(configSdk(config), "mintegral.appId");
        final Activity activity = Common.call(activityGetter);
        if (ConfigUtil.getBoolean(disabled, "mintegral")) {
            YLoggers.sdkConfiguration(this.log, "mintegral", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "mintegral", "disabled", null, ret);
            return disabledFuture();
        } else if (!sdkCompatible) {
            YLoggers.sdkConfiguration(this.log, "mintegral", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "mintegral", "disabled", null, ret);
            return disabledFuture();
        } else if (TextUtils.isEmpty(appKey)) {
            YLoggers.sdkConfiguration(this.log, "mintegral", "l", "gluAds", "enabled", false, "v", "Mintegral AppKey is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "mintegral", "disabled", null, ret);
            return disabledFuture();
        } else if (TextUtils.isEmpty(appId)) {
            YLoggers.sdkConfiguration(this.log, "mintegral", "l", "gluAds", "enabled", false, "v", "Mintegral AppId is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "mintegral", "disabled", null, ret);
            return disabledFuture();
        } else {
            ret.updatePrivacyStage("mintegral", "started");
            final MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
            // Unlike the other disabled paths, this one sends no disabled broadcast, although the
            // started stage was already recorded just above.
            if (sdk == null) {
                YLoggers.sdkConfiguration(this.log, "mintegral", "l", "gluAds", "enabled", false);
                return disabledFuture();
            } else {
                // Consent under GDPR is sent as 1 or 0 for the authority_all_info type, and logs
                // the consent status the SDK reports back. Under CCPA, the opt-out is passed to
                // setDoNotTrackStatus.
                final IAction1<PrivacyStatus> privacyStatusUpdater  = new IAction1<PrivacyStatus>() {
                    public void apply(PrivacyStatus privacyStatus) {
                        if (privacyStatus.gdprApplies) {
                            int consent = privacyStatus.hasConsent ? 1 : 0;
                            sdk.setUserPrivateInfoType(activity, "authority_all_info", consent);
                            log.d("GDPR.APPLIES", "mintegral", "No getter provided by the SDK.");

                            log.d("ADS.CONSENT", "mintegral", sdk.getConsentStatus(activity));
                        }

                        if (privacyStatus.ccpaApplies) {
                            sdk.setDoNotTrackStatus(privacyStatus.ccpaOptOut);
                            if (isDebug) {
                                log.d("CCPA", "l", "mintegral", "optOut", "No getter provided by the SDK.");
                            }
                        }
                    }
                };

                // init happens before the added broadcast and the first privacy update, so the
                // updater always runs on a started SDK.
                Map<String, String> paramMap = sdk.getMTGConfigurationMap(appId, appKey);
                sdk.init(paramMap, activity.getApplication());
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "mintegral", "added", privacyStatusUpdater, ret);
                privacyStatusUpdater.apply(privacyStatus);
                YLoggers.sdkConfiguration(this.log, "mintegral", "l", "gluAds", "enabled", true);
                return Futures.successful("mintegral");
            }
        }
    }

    /**
     * Starts Unity Ads with the game ID, using the debug flag as its test-mode argument. It needs
     * API level 16 and a non-empty game ID.
     */
    @NonNull
    private Future<?> createUnityAds(@NonNull final Callable<Activity> activityGetter, @NonNull Map<String, Object> config, boolean isDebug, PrivacyStatus privacyStatus, @NonNull AdvertisingImpl ret) {
        this.log.d("SDK.VERSION", "unityAds", UnityAds.getVersion());
        Map<String, Object> disabled = configDisabled(config);
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 16;
        String gameId = ConfigUtil.getString(configSdk(config), "unityAds.gameId");
        final Activity activity = Common.call(activityGetter);
        if (ConfigUtil.getBoolean(disabled, "unityAds")) {
            YLoggers.sdkConfiguration(this.log, "unityAds", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "unityAds", "disabled", null, ret);
            return disabledFuture();
        } else if (!sdkCompatible) {
            YLoggers.sdkConfiguration(this.log, "unityAds", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "unityAds", "disabled", null, ret);
            return disabledFuture();
        } else if (TextUtils.isEmpty(gameId)) {
            YLoggers.sdkConfiguration(this.log, "unityAds", "l", "gluAds", "enabled", false, "v", "UnityAds gameId is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "unityAds", "disabled", null, ret);
            return disabledFuture();
        } else {
            ret.updatePrivacyStage("unityAds", "started");
            final IAction1<PrivacyStatus> privacyStatusUpdater = new IAction1<PrivacyStatus>() {
                // Each applies commits a new MetaData: gdpr.consent under GDPR, and under CCPA,
                // privacy.consent set to the opposite of the opt-out flag.
                public void apply(PrivacyStatus privacyStatus) {
                    MetaData gdprMetaData;
                    if (privacyStatus.gdprApplies) {
                        gdprMetaData = new MetaData(Common.call(activityGetter));
                        gdprMetaData.set("gdpr.consent", privacyStatus.hasConsent);
                        gdprMetaData.commit();
                        log.d("GDPR.APPLIES", "unityAds", "No getter provided by the SDK.");
                        log.d("ADS.CONSENT", "unityAds", "No getter provided by the SDK.");
                    }

                    if (privacyStatus.ccpaApplies) {
                        gdprMetaData = new MetaData(Common.call(activityGetter));
                        gdprMetaData.set("privacy.consent", !privacyStatus.ccpaOptOut);
                        gdprMetaData.commit();
                        if (isDebug) {
                            // The debug read parses the stored metadata entry as JSON and logs the
                            // inverse of its value field as the opt-out. A parse error is ignored
                            // so logging cannot break privacy setup.
                            try {
                                String privacyConsentJSON = gdprMetaData.get("privacy.consent").toString();
                                Map<String, Object> privacyConsentJSONObject = JsonUtil.parseJsonObject(privacyConsentJSON);
                                boolean privacyConsent = ConfigUtil.getBoolean(privacyConsentJSONObject, "value");
                                log.d("CCPA", "l", "unityAds", "optOut", !privacyConsent);
                            } catch (JSONException e) {
                            }
                        }
                    }
                }
            };
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "unityAds", "added", privacyStatusUpdater, ret);
            // The last argument is passed as true, and privacy is applied only after this call.
            UnityAds.initialize(Common.call(activityGetter), gameId, isDebug, true);
            privacyStatusUpdater.apply(privacyStatus);
            YLoggers.sdkConfiguration(this.log, "unityAds", "l", "gluAds", "enabled", true);
            return Futures.successful("unityAds");
        }
    }

    /**
     * Starts AppLovin with the SDK key from the config, which is also saved in customSettings.
     * Debug turns on verbose logging.
     */
    @NonNull
    private Future<?> createAppLovin(@NonNull final Context context, @NonNull Map<String, Object> config, @NonNull CustomSettings customSettings, boolean isDebug, PrivacyStatus privacyStatus, @NonNull AdvertisingImpl ret) {
        this.log.d("SDK.VERSION", "appLovin", AppLovinSdk.VERSION);
        Map<String, Object> disabled = configDisabled(config);
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 16;
        if (ConfigUtil.getBoolean(disabled, "appLovin")) {
            YLoggers.sdkConfiguration(this.log, "appLovin", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "appLovin", "disabled", null, ret);
            return disabledFuture();
        } else if (!sdkCompatible) {
            YLoggers.sdkConfiguration(this.log, "appLovin", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "appLovin", "disabled", null, ret);
            return disabledFuture();
        } else {
            final String sdkKey = ConfigUtil.getString(configSdk(config), "appLovin.sdkKey");
            if (TextUtils.isEmpty(sdkKey)) {
                YLoggers.sdkConfiguration(this.log, "appLovin", "l", "gluAds", "enabled", false, "v", "AppLovin SDK key is null or empty");
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "appLovin", "disabled", null, ret);
                return disabledFuture();
            } else {
                ret.updatePrivacyStage("appLovin", "started");
                // Saved before the SDK starts, so the managers built later can read the key even
                // while AppLovin is still starting.
                customSettings.appLovinSdkKey = sdkKey;
                IAction1<PrivacyStatus> privacyStatusUpdater = new IAction1<PrivacyStatus>() {
                    // Under GDPR it sets user consent and logs what the SDK reports back. Under
                    // CCPA it sets do-not-sell, and reads it back only in debug.
                    public void apply(PrivacyStatus privacyStatus) {
                        // GDPR PRIVACY
                        if (privacyStatus.gdprApplies) {
                            AppLovinPrivacySettings.setHasUserConsent(privacyStatus.hasConsent, context);
                            log.d("GDPR.APPLIES", "appLovin", "No getter provided by the SDK.");
                            log.d("ADS.CONSENT", "appLovin", AppLovinPrivacySettings.hasUserConsent(context));
                        }

                        // CCPA PRIVACY
                        if (privacyStatus.ccpaApplies) {
                            AppLovinPrivacySettings.setDoNotSell(privacyStatus.ccpaOptOut, context);
                            if (isDebug) {
                                log.d("CCPA", "l", "appLovin", "optOut", AppLovinPrivacySettings.isDoNotSell(context));
                            }
                        }
                    }
                };
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, "appLovin", "added", privacyStatusUpdater, ret);
                try {
                    // Without write permission, an "al" directory is created under the cache
                    // dir. Any failure is only logged and does not stop init.
                    if (context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
                        (new File(context.getCacheDir(), "al")).mkdirs();
                    }
                } catch (Exception e) {
                    this.log.d("ERROR", "appLovin", e.getMessage());
                }

                // The SDK is started first; the instance for sdkKey with new default settings is
                // then fetched only to set verbose logging.
                AppLovinSdk.initializeSdk(context);
                AppLovinSdkSettings settings = new AppLovinSdkSettings();
                AppLovinSdk.getInstance(sdkKey, settings, context).getSettings().setVerboseLogging(isDebug);
                privacyStatusUpdater.apply(privacyStatus);
                YLoggers.sdkConfiguration(this.log, "appLovin", "l", "gluAds", "enabled", true);
                return Futures.successful("appLovin");
            }
        }
    }

    /**
     * Connects Tapjoy on the UI thread and returns a future that completes only from the connect
     * callbacks: set on success, failed on failure. It also makes a new connect state before any
     * early return.
     */
    @NonNull
    private Future<?> createTapjoy(@NonNull final Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, @NonNull CustomSettings customSettings, boolean isDebug, PrivacyStatus privacyStatus, @NonNull AdvertisingImpl ret) {
        this.log.d("SDK.VERSION", "tapjoy", Tapjoy.getVersion());
        Map<String, Object> disabled = configDisabled(config);
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 14;
        String sdkKey = ConfigUtil.getString(configSdk(config), "tapjoy.sdkKey");
        final Activity activity = Common.call(activityGetter);
        // Made on every path, including disabled ones. createTapjoyOfferWallManager calls
        // setListener on it later.
        customSettings.tapjoyConnectState = new TapjoyConnectState();
        if (ConfigUtil.getBoolean(disabled, "tapjoy")) {
            YLoggers.sdkConfiguration(this.log, "tapjoy", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, ret);
            return disabledFuture();
        } else if (!sdkCompatible) {
            YLoggers.sdkConfiguration(this.log, "tapjoy", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, ret);
            return disabledFuture();
        } else if (TextUtils.isEmpty(sdkKey)) {
            YLoggers.sdkConfiguration(this.log, "tapjoy", "l", "gluAds", "enabled", false, "v", "Tapjoy sdk key is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, ret);
            return disabledFuture();
        } else {
            ret.updatePrivacyStage("tapjoy", "started");
            final Futures.SettableFuture<String> initFuture = Futures.settable();
            // Connect flags go in a Hashtable, with logging turned on only in debug.
            Hashtable<String, Object> connectFlags = new Hashtable<>();
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", isDebug);
            final IAction1<PrivacyStatus> privacyStatusUpdater = new IAction1<PrivacyStatus>() {
                // Does nothing until Tapjoy reports it is connected, so the first real apply
                // happens in onConnectSuccess and not during setup.
                public void apply(PrivacyStatus privacyStatus) {
                    if(Tapjoy.isConnected()){  				
                        // GDPR PRIVACY
                        Tapjoy.subjectToGDPR(privacyStatus.gdprApplies);

                        // GDPR user consent
                        if(privacyStatus.gdprApplies){  
                            Tapjoy.setUserConsent(privacyStatus.hasConsent ? "1" : "0" );
                            log.d("GDPR.APPLIES", "tapjoy", "No getter provided by the SDK.");
                            log.d("ADS.CONSENT", "tapjoy", "No getter provided by the SDK.");
                        }
                    }
                }
            };

            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "added", privacyStatusUpdater, ret);
            Runnable runnable = new Runnable() {
                public void run() {
                    // Marked true before connect is called, so listeners registered on the state
                    // can see that a connect is in progress.
                    customSettings.tapjoyConnectState.set(true);
                    Tapjoy.connect(activity, sdkKey, connectFlags, new TJConnectListener() {
                        // Applies privacy now that the SDK is connected, completes the future,
                        // starts a session on the Activity, then clears the in-progress flag and
                        // drops the listener.
                        public void onConnectSuccess() {
                            privacyStatusUpdater.apply(privacyStatus);
                            YLoggers.sdkConfiguration(GluAdsFactory.this.log, "tapjoy", "l", "gluAds", "enabled", true);
                            initFuture.set("tapjoy");
                            Tapjoy.setDebugEnabled(isDebug);
                            Tapjoy.setActivity(activity);
                            Tapjoy.startSession();
                            GluAdsFactory.this.log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false);
                            customSettings.tapjoyConnectState.set(false);
                            customSettings.tapjoyConnectState.setListener(null);
                        }

                        // Fails the future with a new exception, so waiters on the Tapjoy
                        // KillSwitch entry see an error, then resets the connect state the same
                        // way as on success.
                        public void onConnectFailure() {
                            Exception e = new Exception("Tapjoy SDK is not initialized.");
                            YLoggers.sdkConfigurationError(GluAdsFactory.this.log, "tapjoy", "l", "gluAds", "e", e);
                            initFuture.setException(e);
                            GluAdsFactory.this.log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false);
                            customSettings.tapjoyConnectState.set(false);
                            customSettings.tapjoyConnectState.setListener(null);
                        }
                    });
                }
            };

            // Only schedules the connect; the returned future is usually still pending when
            // doCreateAdvertising goes on.
            Common.runOnUIThread(runnable);
           return initFuture;
        }
    }

    /**
     * Configures TapResearch with the API token and returns a future that is already set. It
     * registers no privacy updater and does not record a started privacy stage.
     */
    @NonNull
    private Future<?> createTapResearch(@NonNull Callable<Activity> activityGetter, @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, @NonNull CustomSettings customSettings, boolean isDebug, PrivacyStatus privacyStatus, @NonNull AdvertisingImpl ret) {
        this.log.d("SDK.VERSION", "tapResearch", "");
        Map<String, Object> disabled = configDisabled(config);
        boolean sdkCompatible = Build.VERSION.SDK_INT >= 16;
        String apiToken = ConfigUtil.getString(configSdk(config), "tapResearch.apiToken");
        final Activity activity = Common.call(activityGetter);
        if (ConfigUtil.getBoolean(disabled, "tapResearch")) {
            YLoggers.sdkConfiguration(this.log, "tapResearch", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapResearch", "disabled", null, ret);
            return disabledFuture();
        } else if (!sdkCompatible) {
            YLoggers.sdkConfiguration(this.log, "tapResearch", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapResearch", "disabled", null, ret);
            return disabledFuture();
        } else if (TextUtils.isEmpty(apiToken)) {
            YLoggers.sdkConfiguration(this.log, "tapResearch", "l", "gluAds", "enabled", false, "v", "TapResearch api token is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapResearch", "disabled", null, ret);
            return disabledFuture();
        } else {
            // Broadcasts the unsupported state instead of added, since no privacy settings are
            // passed to this SDK.
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapResearch", "unsupported", null, ret);
            Futures.SettableFuture<String> initFuture = Futures.settable();
            TapResearch.configure(apiToken, activity);
            YLoggers.sdkConfiguration(this.log, "tapResearch", "l", "gluAds", "enabled", true);
            initFuture.set("tapResearch");
            TapResearch.getInstance().setDebugMode(isDebug);
            return initFuture;
        }
    }

    /**
     * Starts MoPub on the UI thread and completes its future once the SDK is ready. Its SDK
     * configuration bundles the mediation settings and per-adapter advanced-bidding flags built
     * from the same config.
     */
    @NonNull
    private Future<?> initializeMoPub(@NonNull final Callable<Activity> activityGetter, @NonNull final Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig, boolean tablet, @NonNull KillSwitch killSwitch, @NonNull DebugSettings debugSettings, @NonNull CustomSettings customSettings, PrivacyStatus privacyStatus, @NonNull AdvertisingImpl ret) {
        this.log.d("SDK.VERSION", "moPub", "5.8.0");
        final Activity activity = Common.call(activityGetter);
        if (ConfigUtil.getBoolean(configDisabled(config), "moPub")) {
            YLoggers.sdkConfiguration(this.log, "moPub", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "moPub", "disabled", null, ret);
            return disabledFuture();
        } else {
            boolean sdkCompatible = Build.VERSION.SDK_INT >= 16;
            if (!sdkCompatible) {
                YLoggers.sdkConfiguration(this.log, "moPub", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "moPub", "disabled", null, ret);
                return disabledFuture();
            } else {
                ret.updatePrivacyStage("moPub", "started");
                // Found on the worker thread before anything is scheduled, so a missing mapping
                // throws here and not on the UI thread.
                String adUnitId = getAnyMoPubAdUnitId(config, tablet);
                final IAction1<PrivacyStatus> privacyStatusUpdater = new IAction1<PrivacyStatus>() {
                    // Does nothing until the SDK is initialized. When GDPR applies it grants or
                    // revokes consent, forces GDPR to apply, and logs the values the manager
                    // reports back.
                    public void apply(PrivacyStatus privacyStatus) {
                        // GDPR PRIVACY
                        if (MoPub.isSdkInitialized()) {
                            PersonalInfoManager manager = MoPub.getPersonalInformationManager();
                            if (manager != null) {
                                if (privacyStatus.gdprApplies) {
                                    if (privacyStatus.hasConsent) {
                                        manager.grantConsent();
                                    }
                                    else {
                                        manager.revokeConsent();
                                    }
                                    manager.forceGdprApplies();
                                    log.d("GDPR.APPLIES", "moPub", manager.gdprApplies());
                                    log.d("ADS.CONSENT", "moPub", manager.canCollectPersonalInformation());
                                }
                            }
                        }
                    }
                };
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "moPub", "added", privacyStatusUpdater, ret);
                final Futures.SettableFuture<String> initFuture = Futures.settable();
                Common.runOnUIThread(new Runnable() {
                    public void run() {
                        // If another part of the app already initialized MoPub, the future
                        // completes at once and the lifecycle and privacy steps run without
                        // starting the SDK again.
                        if (MoPub.isSdkInitialized()) {
                            initFuture.set("moPub");
                            onMoPubInitialization(activity, privacyStatus, privacyStatusUpdater);
                        } else {
                            // adapter configuration
                            Map<String, String> params = new HashMap<>();
                            // Each adapter gets the same map of six text flags, true or false,
                            // that say which networks take part in advanced bidding.
                            params.put("adColony", String.valueOf(isAdNetworkEnabledForAdvancedBidding("adColony", config)));
                            params.put("appLovin", String.valueOf(isAdNetworkEnabledForAdvancedBidding("appLovin", config)));
                            params.put("facebookAudienceNetwork", String.valueOf(isAdNetworkEnabledForAdvancedBidding("facebookAudienceNetwork", config)));
                            params.put("ironSource", String.valueOf(isAdNetworkEnabledForAdvancedBidding("ironSource", config)));
                            params.put("mintegral", String.valueOf(isAdNetworkEnabledForAdvancedBidding("mintegral", config)));
                            params.put("tapjoy", String.valueOf(isAdNetworkEnabledForAdvancedBidding("tapjoy", config)));

                            // MoPub sdk configuration
                            SdkConfiguration configuration = (new SdkConfiguration.Builder(adUnitId)).withMediationSettings(new MoPubRewardedInterstitialManager.VideoAdsMediationSettings(killSwitch, debugSettings, customSettings)).withMediatedNetworkConfiguration("com.mopub.mobileads.AdColonyAdapterConfiguration", params).withMediatedNetworkConfiguration("com.mopub.mobileads.AppLovinAdapterConfiguration", params).withMediatedNetworkConfiguration("com.mopub.mobileads.FacebookAdapterConfiguration", params).withMediatedNetworkConfiguration("com.mopub.mobileads.IronSourceAdapterConfiguration", params).withMediatedNetworkConfiguration("com.mopub.mobileads.TapjoyAdapterConfiguration", params).withMediatedNetworkConfiguration("com.mopub.mobileads.MintegralAdapterConfiguration", params).withAdditionalNetwork(MintegralAdapterConfiguration.class.getName()).build();
                            // Both the future and the lifecycle steps wait for this callback, so a
                            // MoPub manager reading its KillSwitch entry sees the SDK as ready
                            // only after initialization finishes.
                            MoPub.initializeSdk(activity, configuration, new SdkInitializationListener() {
                                public void onInitializationFinished() {
                                    initFuture.set("moPub");
                                    onMoPubInitialization(activity, privacyStatus, privacyStatusUpdater);
                                }
                            });
                        }

                    }
                });
                return initFuture;
            }
        }
    }

    /**
     * Calls the create, start and resume lifecycle methods in that order for the Activity, then
     * applies privacy. Applying privacy here matters because the MoPub updater skips its work
     * until the SDK reports it is initialized.
     */
    private void onMoPubInitialization(Activity activity, PrivacyStatus privacyStatus, IAction1<PrivacyStatus> privacyStatusUpdater) {
        MoPub.onCreate(activity);
        MoPub.onStart(activity);
        MoPub.onResume(activity);
        privacyStatusUpdater.apply(privacyStatus);
        YLoggers.sdkConfiguration(this.log, "moPub", "l", "gluAds", "enabled", true);
    }
}
