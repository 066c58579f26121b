/*
 * Builds a wired-up Analytics instance from a JSON configuration string. createAnalytics parses
 * the config. If "csdk.disabled.gluAnalytics" is set, it returns an inert Analytics with no back
 * ends and no-op callbacks. Otherwise it merges the AnalyticsData defaults with the caller's
 * sdkData and builds the GluAnalytics back end through createGluAnalyticsImpl, plus an optional
 * shared-preferences back end. It then subscribes the result to an event bus and either
 * initializes it at once from the given config or asks the bus for a config with a timeout. Two
 * static loopers, one for the analytics recorder stream and one for the player profile stream, are
 * shared by every instance created in the process.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.eventbus.ConfigGetterEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluAnalyticsEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.DummyEventBus;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.IAction2;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public class AnalyticsFactory {

    /**
     * Created once when the class loads and shared by all factories. The random suffix gives each
     * looper a unique name, and separate loopers are handed to the analytics and pps recorder
     * streams below.
     */
    private static final Looper sSharedLooper = Common.createLooper("glu-analytics-"
            + UUID.randomUUID());
    private static final Looper sSharedLooperPps = Common.createLooper("glu-analytics-pps-"
            + UUID.randomUUID());

    private final YLogger mLog = YLogger.create(getClass());
    /**
     * The application context is kept instead of the caller's context, so a long-lived factory
     * does not hold on to an Activity.
     */
    private final Context mApplicationContext;

    public AnalyticsFactory(Context context) {
        Common.require(context != null, "context == null");

        this.mApplicationContext = context.getApplicationContext();

        mLog.i("SDK.VERSION", "n", "GluAnalytics",
                "v", "4.0.1-951daab");
    }

    /**
     * Invalid JSON is rethrown through Common.propagate instead of falling back to defaults. The
     * disabled check comes before StringStore.init and before any back end is built, so a disabled
     * SDK touches none of them.
     */
    public  Analytics createAnalytics(@NonNull String config, @Nullable Map<String, Object> sdkData)
    {
        Common.require(config != null, "jsonConfig can't be null.");

        final Map<String, Object> configMap;
        try {
            configMap = CollectionUtil.parseJsonObject(config);
        } catch (JSONException ex) {
            throw Common.propagate(ex);
        }

        if (ConfigUtil.getBoolean(configMap, "csdk.disabled.gluAnalytics")) {
            // The kill-switch instance has no back ends, getters that all return null, and neither
            // an event bus nor a context.
            final Analytics analytics = new Analytics(
                    Collections.<IAnalytics>emptyList(),
                    new DummyAnalyticsParametersGetters(),
                    null, null
            );
            // The call order matches the normal path, init first and then the config-driven
            // initialize, but here the callback does nothing and the config is null.
            analytics.init(
                    new IAnalyticsCallback() {
                        @Override
                        public void onInit(String analyticsDeviceID, String analyticsDeviceIDSource, String revenueID, String integratedSDKVersion) {

                        }

                        @Override
                        public void onUpdateSessionId() {

                        }

                        @Override
                        public void onDestroy() {

                        }

                        @Override
                        public void onUserIdChanged(String userId, String revId) {

                        }

                        @Override
                        public void recordAnalyticsRequest(String association, String field, String key, String type, String value, String operation, String requestId) {

                        }
                    }
            );

            analytics.internal_firebaseInitialize(null);
            return analytics;
        }

        // Runs only on the enabled path, before any back end is constructed.
        StringStore.init();

        final GluEventBus eventBus;

        // The chosen bus also decides below, through isConnected, whether a config update is
        // requested at all.
        if (ConfigUtil.getBoolean(configMap, "csdk.gluAnalytics.disabled.eventBus", false)) {
            eventBus = GluEventBus.DISCONNECTED;
        } else {
            eventBus = GluEventBus.SHARED;
        }


        // update parameters with common values
        final Map<String, Object> parameters = AnalyticsData.buildDefault(mApplicationContext);
        // The caller's sdkData is merged in after the defaults are built, so it is applied last.
        CollectionUtil.putAll(parameters, sdkData);


        final List<IAnalytics> analyticsList = new ArrayList<>();

        // Always the first entry of the list. This call throws on bad settings, so creation fails
        // before any bus subscription is made.
        final IAnalytics gluAnalyticsImpl = createGluAnalyticsImpl(configMap, parameters);
        analyticsList.add(gluAnalyticsImpl);

        // Optional second back end that writes to the private "glushared" preferences file. It is
        // added only when the flag is true.
        if (ConfigUtil.getBoolean(configMap, "csdk.gluAnalytics.sharedPreferencesAnalytics.enabled")) {
            final SharedPreferences sharedPreferences = mApplicationContext
                    .getSharedPreferences("glushared", Context.MODE_PRIVATE);
            analyticsList.add(new SharedPreferencesAnalytics(mApplicationContext, sharedPreferences));
        }

        // create analytics
        final IAnalyticsParametersGetter parametersGetter;
        // Device, session and revenue IDs come from the GluAnalytics back end when it implements
        // the getter interface; otherwise every getter returns null.
        if (gluAnalyticsImpl instanceof IAnalyticsParametersGetter) {
            parametersGetter = (IAnalyticsParametersGetter)gluAnalyticsImpl;
        } else {
            parametersGetter = new DummyAnalyticsParametersGetters();
        }

        final EventBus localBroadcastManagerEventBus;
        // Uses a no-op bus where LocalBroadcastManagerEventBus is not supported.
        if (LocalBroadcastManagerEventBus.isSupported()) {
            localBroadcastManagerEventBus = LocalBroadcastManagerEventBus.getInstance(mApplicationContext);
        } else {
            localBroadcastManagerEventBus = DummyEventBus.INSTANCE;
        }

        final Analytics ret = new Analytics(
                analyticsList,
                parametersGetter,
                localBroadcastManagerEventBus,
                mApplicationContext
        );

        // The handler is subscribed under the global token before init, because init takes this
        // handler as its callback.
        final GluAnalyticsEventHandler eventHandler = GluAnalyticsEventHandler
                .subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, ret);

        ret.init(eventHandler);

        // When true, the supplied config is used even if the bus is connected.
        final boolean forceLastConfig = ConfigUtil.getBoolean(configMap,
                "csdk.gluAnalytics.disabled.configUpdate", false);

        final double timeoutInSec = ConfigUtil.getDouble(
                configMap,
                "csdk.gluAnalytics.configUpdate.timeoutInSec",
                3.d
            );
        // Seconds are converted to milliseconds by truncation. For example, the default 3.0 gives
        // 3000, and 0.0015 gives 1.
        final long timeoutInMillis = (long)(timeoutInSec * 1e3d);

        // With no connected bus, or with config updates disabled, initialization runs now from the
        // supplied configMap. Otherwise it runs when the callback below is invoked.
        if (!eventBus.isConnected() || forceLastConfig) {
            mLog.i("CONFIG.RECONFIGURE", "sdk", "GluAnalytics", "source", "APP-NO-EB");

            ret.internal_firebaseInitialize(configMap);
        } else {
            // Receives a config string and its source label through the bus. A non-null parsed map
            // replaces the supplied config; a null result falls back to configMap. Invalid JSON
            // throws out of the callback instead of falling back.
            final IAction2<String, String> retCallback = new IAction2<String, String>() {
                @Override
                public void apply(String sdkConfig, String source) {
                    // Locale.US keeps the upper-casing of the source label independent of the
                    // device language, so the Turkish dotless i rule, for example, does not apply.
                    mLog.i("CONFIG.RECONFIGURE", "sdk", "GluAnalytics",
                            "source", source != null ? source.toUpperCase(Locale.US) : null);

                    final Map<String, Object> sdkConfigMap;
                    try {
                        sdkConfigMap = CollectionUtil.parseJsonObject(sdkConfig);
                    } catch (JSONException ex) {
                        throw Common.propagate(ex);
                    }

                    if (sdkConfigMap != null) {
                        ret.internal_firebaseInitialize(sdkConfigMap);
                    } else {
                        ret.internal_firebaseInitialize(configMap);
                    }
                }
            };

            // The original config string is passed along with the callback. requestConfig then
            // starts the request using the millisecond timeout computed above.
            final ConfigGetterEventHandler configGetter = ConfigGetterEventHandler.subscribe(eventBus,
                    GluEventBus.GLOBAL_TOKEN, retCallback, config);

            configGetter.requestConfig(timeoutInMillis);
        }

        return ret;
    }

    /**
     * Reads almost every setting from the "csdk.gluAnalytics" section, while the disable flags and
     * the build.* values come from the top-level configMap. It throws when applicationName is
     * empty, when a required AWS value is empty, when the environment is neither PROD nor QA, when
     * the geo URL is malformed, or when the two recorder directories are equal.
     */
    private IAnalytics createGluAnalyticsImpl(
            Map<String, Object> configMap, Map<String, Object> parameters) {
        final Map<String, Object> sdkConfigMap = ConfigUtil.getMap(configMap, "csdk.gluAnalytics");

        final String applicationName = ConfigUtil.getString(
                sdkConfigMap,
                "gluAnalytics.applicationName"
            );

        Common.require(!TextUtils.isEmpty(applicationName),
                "GluAnalytics applicationName can't be empty.");

        final long sessionLimitOrphanEvent = ConfigUtil.getLong(sdkConfigMap,
                "gluAnalytics.sessionLimitOrphanEvent", 3L);

        final String accountId = ConfigUtil.getString(sdkConfigMap,
                "amazonAws.cognito.accountId", "000000000000");
        final String identityPoolId = ConfigUtil.getString(sdkConfigMap,
                "amazonAws.cognito.identityPoolId", "us-east-1:00000000-0000-0000-0000-000000000000");
        final String roleArnUnauth = ConfigUtil.getString(sdkConfigMap,
                "amazonAws.cognito.unauthRoleArn", "arn:aws:iam::000000000000:role/Cognito_kinesisandroidpoolAuth_DefaultRole");
        // The authenticated role ARN has no default and is the one AWS value left out of the check
        // below.
        final String roleArnAuth = ConfigUtil.getString(sdkConfigMap,
                "amazonAws.cognito.authRoleArn", null);

        final String region = ConfigUtil.getString(sdkConfigMap,
                "amazonAws.cognito.region", "us-east-1");

        final AwsProperties aws = new AwsProperties(
                accountId,
                identityPoolId,
                roleArnUnauth,
                roleArnAuth,
                region
        );

        Common.require(!TextUtils.isEmpty(aws.accountId)
                && !TextUtils.isEmpty(aws.identityPoolId)
                && !TextUtils.isEmpty(aws.unauthenticatedRoleArn)
                && !TextUtils.isEmpty(aws.region),
                "Some AWS properties are missing"
        );

        // An explicit environment value wins. Otherwise build.development picks "QA" when it is
        // true and "PROD" when it is not.
        final String platformBuildAnalyticsMode = ConfigUtil.getString(
                sdkConfigMap,
                "gluAnalytics.environment",
                ConfigUtil.getBoolean(configMap, "build.development") ? "QA" : "PROD"
        );

        final String defaultKinesisStreamName;
        final String defaultKinesisStreamNamePps;

        // TextUtils.equals is case-sensitive, so only the exact values "PROD" and "QA" pass;
        // "prod", for instance, throws. The environment only picks default stream names, and
        // explicit stream names read below still override them.
        if (TextUtils.equals(platformBuildAnalyticsMode, "PROD")) {
            defaultKinesisStreamName = "glu_mobile_kinesis_prod";
            defaultKinesisStreamNamePps = "revtech_pps_update_prod";
        } else if (TextUtils.equals(platformBuildAnalyticsMode, "QA")) {
            defaultKinesisStreamName = "glu_mobile_kinesis_qa";
            defaultKinesisStreamNamePps = "revtech_pps_update_qa";
        } else {
            throw new IllegalArgumentException("unsupported environment: " + platformBuildAnalyticsMode);
        }

        final String defaultGeoUrl = "https://prod.geo.analytics.example/geoservice/v2/publishdetailed";
        final String geoUrl = ConfigUtil.getString(sdkConfigMap,
                "endpoint.geoPublish",
                defaultGeoUrl);

        final String kinesisStreamName = ConfigUtil.getString(sdkConfigMap,
                "amazonAws.kinesis.streamName", defaultKinesisStreamName);

        final String storageName = ConfigUtil.getString(sdkConfigMap,
                "gluAnalytics.sharedPreferencesName", "glu-analytics");

        final String kinesisDirectory = ConfigUtil.getString(sdkConfigMap,
                "amazonAws.kinesis.directory", "glukinesis");

        final String sessionIdServiceUrl = ConfigUtil.getString(sdkConfigMap,
                "endpoint.sessionID", "https://prd1.session.service.example");

        final String playerProfileServiceKinesisStreamName = ConfigUtil.getString(sdkConfigMap,
                "playerProfileService.kinesisStreamName", defaultKinesisStreamNamePps);

        final String playerProfileServiceApplicationId = ConfigUtil.getString(sdkConfigMap,
                "playerProfileService.applicationId", null);

        final String playerProfileServiceMarketplace = ConfigUtil.getString(sdkConfigMap,
                "playerProfileService.marketplace", "GooglePlay");

        final String playerProfileServiceKinesisDirectory = ConfigUtil.getString(sdkConfigMap,
                "playerProfileService.kinesisDirectory", "glukinesis-pps");

        // Read independently and defaulting to PROD, so the player profile environment does not
        // follow the analytics environment.
        final String playerProfileServiceEnvironment = ConfigUtil.getString(sdkConfigMap,
                "playerProfileService.environment", "PROD");

        // Taken from the top-level config, not from the gluAnalytics section.
        final String buildTag = ConfigUtil.getString(configMap, "build.buildTag");

        final URL url;
        try {
            // Only the geo endpoint is parsed into a URL here; sessionIdServiceUrl is passed on as
            // an unchecked string.
            url = new URL(geoUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Failed to parse geo url", e);
        }

        // Checked before either recorder stream is created, so a clash fails before any stream
        // touches its directory.
        Common.require(!TextUtils.equals(kinesisDirectory, playerProfileServiceKinesisDirectory),
                "Kinesis directories must be different");

        // Both streams share the same AWS properties but get separate loopers and directories.
        final IRecordStream recordStreamAnalytics = KinesisRecorderStream.create(
                mApplicationContext,
                "analytics",
                sSharedLooper,
                aws,
                kinesisDirectory
        );

        // The pps stream is created even when the player profile service ends up unused, in which
        // case it is never passed on.
        final IRecordStream recordStreamPPS = KinesisRecorderStream.create(
                mApplicationContext,
                "pps",
                sSharedLooperPps,
                aws,
                playerProfileServiceKinesisDirectory
        );

        final boolean disablePlayerProfileService = ConfigUtil.getBoolean(configMap,
                "csdk.gluAnalytics.disabled.playerProfileService", false);

        // The player profile service is used only when it is not disabled and an applicationId is
        // configured. Otherwise its records go to a DummyRecorderStream.
        final boolean usePlayerProfileService = !disablePlayerProfileService
                && !TextUtils.isEmpty(playerProfileServiceApplicationId);

        final IRecordStream recordStreamPlayerProfile = usePlayerProfileService
                ? recordStreamPPS
                : new DummyRecorderStream();

        // The revenue ID stays enabled unless the top-level flag explicitly disables it.
        final boolean enabledRevID = !ConfigUtil.getBoolean(configMap,
                "csdk.gluAnalytics.disabled.revID", false);

        // The analytics looper given here is the same one used by recordStreamAnalytics.
        return new GluAnalytics(
                mApplicationContext,
                sSharedLooper,
                applicationName,
                platformBuildAnalyticsMode,
                buildTag,
                parameters,
                url,
                sessionIdServiceUrl,
                mApplicationContext.getSharedPreferences(storageName, Context.MODE_PRIVATE),
                recordStreamAnalytics,
                kinesisStreamName,
                recordStreamPlayerProfile,
                playerProfileServiceKinesisStreamName,
                playerProfileServiceApplicationId,
                playerProfileServiceMarketplace,
                playerProfileServiceEnvironment,
                sessionLimitOrphanEvent,
                enabledRevID
        );
    }

    /**
     * Supplies null for every parameter. It is used on the disabled path and when the back end
     * does not implement the getter interface.
     */
    private static class DummyAnalyticsParametersGetters implements IAnalyticsParametersGetter{

        @Override
        public String getAnalyticsApplicationName() {
            return null;
        }

        @Override
        public String getAnalyticsDeviceIdentifier() {
            return null;
        }

        @Override
        public String getAnalyticsEnvironment() {
            return null;
        }

        @Override
        public String getRevenueIdentifier() {
            return null;
        }

        @Override
        public String getSessionIdentifier() {
            return null;
        }
    }
}
