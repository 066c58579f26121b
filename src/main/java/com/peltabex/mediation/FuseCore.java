/*
 * Builds and wires together the SDK's internal components from one Activity, an app key, an
 * optional test ad server and an option map, and later starts server sessions on request. The
 * constructor creates storage and device helpers first, then the request builder, the API client,
 * VAST caching, the ad zone and adapter collections, the loader, the display handler and the ad
 * manager. It ends with setter calls that close circular references and with the registration of
 * the response handlers. Server XML responses pass through the parser components and then the
 * handler collection, which feed results back into these same managers. startSession collects
 * device data, waits for the advertising ID lookup and sends the session request with a listener
 * that reports login errors.
 */
package com.peltabex.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mopub.volley.RequestQueue;
import com.mopub.volley.toolbox.Volley;
import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.AdBodyRequestManager;
import com.peltabex.mediation.ads.AdDisplayHandler;
import com.peltabex.mediation.ads.AdDisplayRequest;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.ads.AdZoneCollection;
import com.peltabex.mediation.ads.DialogFactory;
import com.peltabex.mediation.ads.MRaidInterstitialFactory;
import com.peltabex.mediation.ads.MRaidParameterManager;
import com.peltabex.mediation.ads.PostRollFactory;
import com.peltabex.mediation.ads.PrerollFactory;
import com.peltabex.mediation.ads.VastContentManager;
import com.peltabex.mediation.ads.loading.AdLoader;
import com.peltabex.mediation.ads.loading.AdZoneLoaderTask;
import com.peltabex.mediation.ads.loading.PrioritizedLoadReasonQueue;
import com.peltabex.mediation.ads.util.AdAdapterFactory;
import com.peltabex.mediation.analytics.AnalyticsEventManager;
import com.peltabex.mediation.analytics.GameProgressManager;
import com.peltabex.mediation.analytics.ServerTimeManager;
import com.peltabex.mediation.analytics.UserInfoManager;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.APIBase;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.RequestBuilder;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.api.ResponseHandlerCollection;
import com.peltabex.mediation.api.handlers.ActionBlockHandler;
import com.peltabex.mediation.api.handlers.AdAdapterHandler;
import com.peltabex.mediation.api.handlers.AdZoneHandler;
import com.peltabex.mediation.api.handlers.DNSHandler;
import com.peltabex.mediation.api.handlers.GameConfigHandler;
import com.peltabex.mediation.api.handlers.GdprStateHandler;
import com.peltabex.mediation.api.handlers.InAppNotificationHandler;
import com.peltabex.mediation.api.handlers.NewSessionHandler;
import com.peltabex.mediation.api.handlers.RTATimingReporter;
import com.peltabex.mediation.api.handlers.UpdateAvailableHandler;
import com.peltabex.mediation.api.handlers.VastTagHandler;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.api.parser.components.APIParser;
import com.peltabex.mediation.api.parser.components.AccountParser;
import com.peltabex.mediation.api.parser.components.ActionsConfigParser;
import com.peltabex.mediation.api.parser.components.AdAdapterParametersParser;
import com.peltabex.mediation.api.parser.components.AdConfigParser;
import com.peltabex.mediation.api.parser.components.AdProviderParser;
import com.peltabex.mediation.api.parser.components.DNSParser;
import com.peltabex.mediation.api.parser.components.GameConfigParser;
import com.peltabex.mediation.api.parser.components.MessagesParser;
import com.peltabex.mediation.api.parser.components.OffersParser;
import com.peltabex.mediation.api.parser.components.RegisterIapParser;
import com.peltabex.mediation.api.parser.components.RewardParser;
import com.peltabex.mediation.api.parser.components.RootAttributesParser;
import com.peltabex.mediation.api.parser.components.SessionIDParser;
import com.peltabex.mediation.api.parser.components.SetGdprStateParser;
import com.peltabex.mediation.api.parser.components.UTCTimeParser;
import com.peltabex.mediation.api.parser.components.VastConfigParser;
import com.peltabex.mediation.api.parser.components.ZoneConfigParser;
import com.peltabex.mediation.caching.CachingType;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.data.APIVersion;
import com.peltabex.mediation.data.PlayServicesAdvertisingIdTask;
import com.peltabex.mediation.events.CustomEventManager;
import com.peltabex.mediation.gameconfig.GameConfigManager;
import com.peltabex.mediation.gdpr.GdprManager;
import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.login.LoginManager;
import com.peltabex.mediation.notifications.NotificationManager;
import com.peltabex.mediation.push.PushNotificationManager;
import com.peltabex.mediation.util.DebugSettings;
import com.peltabex.mediation.util.DeviceInfo;
import com.peltabex.mediation.util.InAppBillingConnection;
import com.peltabex.mediation.util.OrientationProvider;
import com.peltabex.mediation.util.PersistentStorage;
import com.peltabex.mediation.util.Provider;
import com.peltabex.mediation.util.StringUtil;
import com.peltabex.mediation.util.TimestampProvider;
import com.peltabex.mediation.util.TimezoneInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fuse SDK internal core implementation. All internal components are
 * managed by this class.
 */
public class FuseCore {
    /**
     * Sent as the platform in every request unless the constructor receives a test ad server
     * string, which replaces it.
     */
    public static final String DEFAULT_PLATFORM = "native-android";

    final AdZoneCollection mAdZoneCollection;

    final AdAdapterCollection mAdAdapterCollection;

    final AdManager mAdManager;

    final GameProgressManager mGameProgressManager;

    final UserInfoManager mUserInfoManager;

    final LoginManager mLoginManager;

    final NotificationManager mNotificationManager;

    final PushNotificationManager mPushManager;

    final ServerTimeManager mServerTimeManager;

    final GameConfigManager mGameConfigManager;

    final AnalyticsEventManager mAnalyticsEventManager;

    final DeviceInfo mDeviceInfo;

    final CustomEventManager mCustomEventManager;

    @NonNull
    final GdprManager mGdprManager;

    private final DebugSettings mDebugSettings;

    // Providers.
    private final OrientationProvider mOrientationProvider;

    private final TimezoneInfo mTimezoneInfo;

    private final TimestampProvider mTimestampProvider;

    private final PersistentStorage mPersistentStorage;

    private final InAppBillingConnection mInAppBillingConnection;

    /**
     * Holds the caller's map itself when one is given, and an empty map when the caller passes
     * null, so option lookups never need a null check on the map.
     */
    @NonNull
    final HashMap<String, String> mOptions;

    private final API mApi;

    private final APIVersion mSdkVersion;

    private final RequestBuilder mRequestBuilder;

    @NonNull
    private final VastContentManager mVastContentManager;

    @NonNull
    private final VastCacheManager mVastCacheManager;

    @NonNull
    private final AdBodyRequestManager mAdBodyRequestManager;

    /**
     * Components built in the constructor receive this wrapper rather than the user listener, so
     * setListener can swap the listener later without rebuilding them.
     */
    @NonNull
    private final FuseSDKListenerWrapper mListener;

    @NonNull
    private final FuseDebug mFuseDebug;

    private final AdLoader mAdLoader;

    /**
     * Also read by the VAST discard callback for the session timestamp, which is why that callback
     * goes through FuseCore.this.
     */
    private final ActivityMonitor mActivityMonitor;

    private final ActivityProvider mActivityProvider;

    /**
     * Fields are assigned in dependency order: each component receives only objects already built
     * above it. Components that need something built later get it through setters at the end.
     * Throws ParserConfigurationException if the XML document builder can't be created.
     */
    public FuseCore(@NonNull final Activity context, @NonNull final String appKey, @Nullable final String testAdServer,
            @Nullable HashMap<String, String> options, @Nullable FuseSDKListener listener)
            throws ParserConfigurationException {
        mOptions = (options == null) ? new HashMap<String, String>() : options;
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing option
        // leaves public debug logging off.
        if (Boolean.parseBoolean(mOptions.get("FuseSDKOption_EnableDebugLogging"))) {
            FuseLog.enablePublicDebug();
        }

        mDebugSettings = new DebugSettings(context);

        mActivityProvider = new ActivityProvider(context);
        mOrientationProvider = new OrientationProvider(context);
        mTimestampProvider = new TimestampProvider();
        mListener = new FuseSDKListenerWrapper();
        mListener.setListener(listener);

        mPersistentStorage = new PersistentStorage(context);
        mTimezoneInfo = new TimezoneInfo();
        // DeviceInfo shares the persistent storage and activity provider built just above, so
        // those must exist first.
        mDeviceInfo = new DeviceInfo(context, mPersistentStorage, mActivityProvider);

        GdprState defaultGdprState = null;

        try {
            // A missing option makes parseInt throw, as does non-numeric text. Every exception is
            // swallowed and the default state stays null, which is what GdprManager then receives.
            int optionAsInt = Integer.parseInt(mOptions.get("FuseSDKOption_DefaultGDPRState"));
            defaultGdprState = GdprState.fromValue(optionAsInt);
        } catch (Exception ignored) {}
        mGdprManager = new GdprManager(mListener, mPersistentStorage, new GdprManager.GdprStateChangeListener() {
            @Override
            public void onGdprStateChanged(@NonNull GdprState newState) {
                // The adapter collection does not exist yet while the constructor is still running.
                if (FuseCore.this.mAdAdapterCollection != null) {
                    FuseCore.this.mAdAdapterCollection.onGdprStateChanged(newState);
                }
            }
        }, defaultGdprState);

        mSdkVersion = new APIVersion("2.12.2");
        final String platformVersion = String.valueOf(2122);
        String platform = DEFAULT_PLATFORM;
        // A non-null test ad server string replaces the platform name sent to the server.
        if (null != testAdServer) {
            platform = testAdServer;
        }

        final String gameVersion = mDeviceInfo.getGameVersion();
        final String macAddress = mDeviceInfo.getMacAddress();
        final String gameID = appKey;
        final boolean enableLogging = true;
        final String userAgent = mDeviceInfo.getUserAgent();

        // Counts app launches. The stored count is read with 0 as default, incremented and written
        // back before use, so the first launch gives 1 and a stored 4 gives 5. That number goes to
        // the notification and game progress managers.
        int playNumber = mPersistentStorage.getInt(PersistentStorage.PLAY_NUMBER, 0);
        playNumber++;
        mPersistentStorage.setValue(PersistentStorage.PLAY_NUMBER, playNumber);

        final String deviceIdentifier = mDeviceInfo.getDeviceIdentifier();

        RequestQueue queue = Volley.newRequestQueue(context);

        // Setup request builder params.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        // Returns a fresh ResponseBuilder on each call, so each parse starts from a new builder
        // instead of sharing one.
        Provider<ResponseBuilder> responseBuilderProvider = new Provider<ResponseBuilder>() {
            @Override
            public ResponseBuilder get() {
                return new ResponseBuilder();
            }
        };

        final ResponseParser responseParser = new ResponseParser(builder, responseBuilderProvider);
        responseParser.addComponents(createResponseParserComponents());
        final ResponseHandlerCollection responseHandlerCollection = new ResponseHandlerCollection();

        // Appends values that can change between requests: visible window bounds, orientation,
        // connection type, screen scale, free disk space and the current GDPR state, each
        // converted to a string. The JSON passed in is modified and returned.
        RequestBuilder.DynamicPropertiesProvider dynamicPropertiesProvider = new RequestBuilder.DynamicPropertiesProvider() {
            @Override
            public JSONObject appendParams(JSONObject json) throws JSONException {
                DeviceInfo.Rect windowSize = mDeviceInfo.getVisibleWindowSize();
                json.put("h", String.valueOf(windowSize.height));
                json.put("w", String.valueOf(windowSize.width));
                json.put("t", String.valueOf(windowSize.top));
                json.put("b", String.valueOf(windowSize.bottom));
                json.put("o", String.valueOf(mOrientationProvider.getOrientation()));
                json.put("connection_type", String.valueOf(mDeviceInfo.getConnectionType().value()));
                json.put("scale", String.valueOf(mDeviceInfo.getScreenScale()));

                // Locale.US keeps a dot as the decimal separator whatever the device locale;
                // 123.456 becomes "123.46".
                String availableSpaceOnDisk = String.format(Locale.US, "%1$.2f", mDeviceInfo.getAvailableSpaceOnDisk());
                json.put("available_disk_space", availableSpaceOnDisk);
                json.put("gdpr_state", String.valueOf(mGdprManager.getGdprState().getValue()));
                return json;
            }
        };

        // The request builder shares the response parser and the handler collection. The
        // collection is still empty here and gets its handlers at the end of the constructor.
        // Debug settings choose the staging or production server.
        mRequestBuilder = new RequestBuilder(gameID, gameVersion, null, macAddress, deviceIdentifier, enableLogging,
                mSdkVersion.toString(), platformVersion, platform, mGdprManager, userAgent,
                "https", mDebugSettings.shouldUseStaging() ? RequestBuilder.Server.Staging : RequestBuilder.Server.Production,
                dynamicPropertiesProvider, responseParser, responseHandlerCollection);

        // Callbacks from the API are delivered through a Handler on the main looper.
        mApi = new API(context, queue, mRequestBuilder, new Handler(Looper.getMainLooper()),
                new APIBase.ActionBlocker());

        mUserInfoManager = new UserInfoManager(mApi, mPersistentStorage);
        mNotificationManager = new NotificationManager(playNumber, mPersistentStorage, mApi, mActivityProvider, mListener);

        mInAppBillingConnection = new InAppBillingConnection();
        mInAppBillingConnection.initConnection(context);

        // VAST components
        mVastCacheManager = VastCacheManager.createInstance(context.getExternalCacheDir(), mDeviceInfo, new VastCacheManager.Listener() {
            @Override
            public void onFileDeleted(@NonNull String contentUrl, float mbytesWanted, float mbytesRead, float mbytesAllowed, long durationMS, long latencyMS, long expiredMS, boolean success, int deleteReason, @NonNull CachingType cachingType) {
                // Reports a cache deletion; the three size values are divided by 1E06F and the
                // current precache list is attached.
                mApi.registerVastDelete(contentUrl, mbytesWanted / 1E06F, mbytesRead / 1E06F, mbytesAllowed / 1E06F, durationMS, latencyMS, expiredMS, success, deleteReason, cachingType.id, FuseCore.this.mVastCacheManager.getPrecacheListAsString(), null);
            }

            @Override
            public void onVastContentExpired(int contentId, @Nullable String contentUrl, @Nullable Integer adZoneId, long expirationTimeMS, @Nullable Integer ttlMS) {
                // Both times go from milliseconds to whole seconds by integer division, so a TTL
                // of 90500 ms is reported as 90. A null TTL stays null.
                Integer ttl = (ttlMS == null) ? null : (ttlMS / 1000);
                mApi.contentExpired(contentId, contentUrl, adZoneId, expirationTimeMS / 1000, ttl, null);
            }

            @Override
            public void onVastContentDiscarded(int contentId, @Nullable String contentUrl, @Nullable Integer adZoneId, @Nullable int[] recordReasonCodes) {
                // One report is sent per reason code, each with the time elapsed since the session
                // timestamp. Null codes give a single report with an empty reason, while an empty
                // array sends nothing.
                if (recordReasonCodes != null) {
                    for (int reasonCode : recordReasonCodes) {
                        mApi.reportContentDiscarded(contentId, contentUrl, adZoneId, Integer.toString(reasonCode), new Date().getTime() - FuseCore.this.mActivityMonitor.getSessionTimestampMS(), null);
                    }
                } else {
                    mApi.reportContentDiscarded(contentId, contentUrl, adZoneId, "", new Date().getTime() - FuseCore.this.mActivityMonitor.getSessionTimestampMS(), null);
                }
            }

            @Override
            public void onStatusUpdate(int ttl, @Nullable Long contentLengthRemaining, long contentLengthWanted, float availableSpaceMB, int playId, int requestId, @NonNull String filePath, @NonNull String lastRequested, @Nullable Integer localZoneId, @Nullable String localContentUrl, @NonNull CachingType cachingType, @NonNull String xmlDefinition) {
                // Null optional values become empty strings, so the status report always gets text
                // for these fields.
                String remaining = null == contentLengthRemaining ? "" : contentLengthRemaining.toString();
                String zoneId = null == localZoneId ? "" : localZoneId.toString();
                String contentUrl = null == localContentUrl ? "" : localContentUrl;

                mApi.registerVastStatus(ttl, remaining, contentLengthWanted, availableSpaceMB / 1E06F, playId, requestId, filePath, lastRequested, zoneId, contentUrl, cachingType.id, xmlDefinition, null);
            }
        });

        mVastContentManager = VastContentManager.createInstance();
        // The content and cache managers point at each other, so both links are set right after
        // both exist.
        mVastContentManager.vastCacheManager = mVastCacheManager;
        mVastCacheManager.vastContentManager = mVastContentManager;

        // Initialize the ad zone collection
        mAdZoneCollection = new AdZoneCollection();

        // Initialize the ad adapters
        AdAdapterFactory adAdapterFactory = new AdAdapterFactory(mActivityProvider, mInAppBillingConnection, mDeviceInfo, mGdprManager);

        MRaidParameterManager parameterManager = new MRaidParameterManager();
        // The adapter collection shares parameterManager, whose listener is set to the ad manager
        // further down.
        mAdAdapterCollection = new AdAdapterCollection(adAdapterFactory, parameterManager);
        mAdBodyRequestManager = new AdBodyRequestManager(mApi, new Handler(Looper.getMainLooper()), mTimezoneInfo);
        // The activity monitor is built before the ad manager, which needs it, so the monitor gets
        // the ad manager through setAdManager afterwards.
        mActivityMonitor = new ActivityMonitor(context, mActivityProvider, mApi, mUserInfoManager, mTimezoneInfo, mAdBodyRequestManager, mVastCacheManager);

        // AdLoader components
        mAdLoader = new AdLoader(mAdAdapterCollection, new AdZoneLoaderTask.Factory(), new PrioritizedLoadReasonQueue(), mDeviceInfo);

        // AdDisplayHandler components
        MRaidInterstitialFactory mRaidFactory = new MRaidInterstitialFactory();
        DialogFactory dialogFactory = new DialogFactory();
        PrerollFactory prerollFactory = new PrerollFactory(mRaidFactory, dialogFactory);
        PostRollFactory postRollFactory = new PostRollFactory(mRaidFactory, dialogFactory);
        AdDisplayRequest.Factory displayFactory = new AdDisplayRequest.Factory(prerollFactory, postRollFactory);
        AdDisplayHandler adDisplayHandler = new AdDisplayHandler(context, mAdAdapterCollection, displayFactory, mTimestampProvider, mActivityMonitor);

        mAdManager = new AdManager(mAdZoneCollection, mAdAdapterCollection, mAdLoader, adDisplayHandler, mTimezoneInfo, mListener, mApi, mAdBodyRequestManager, mActivityMonitor);
        // Closes the cycle between monitor and ad manager; until this line the monitor has no ad
        // manager.
        mActivityMonitor.setAdManager(mAdManager);
        parameterManager.setListener(mAdManager);
        mLoginManager = new LoginManager(mApi, mListener);
        mCustomEventManager = new CustomEventManager(mApi);
        mGameConfigManager = new GameConfigManager();
        mGameProgressManager = new GameProgressManager(playNumber, mApi);
        mPushManager = PushNotificationManager.init(mApi, mPersistentStorage, mActivityProvider, mListener);
        mServerTimeManager = new ServerTimeManager(mApi, mListener);
        mAnalyticsEventManager = new AnalyticsEventManager(mApi, mListener);
        // The double-brace map is an anonymous HashMap subclass holding the API under the key
        // "API".
        mFuseDebug = new FuseDebug(mAdAdapterCollection, mAdZoneCollection, mAdManager, mVastCacheManager, mDeviceInfo, new HashMap<String, Object>() {{
            put("API", mApi);
        }});

        // Set dependencies on components that require late binding
        mAdManager.setVastCacheManager(mVastCacheManager);
        // UserInfoManager was built with mApi, so the reverse link can only be set now.
        mApi.setUserInfoManager(mUserInfoManager);
        // Runs last because the handlers take mAdManager, mFuseDebug, mPushManager and other
        // fields. Built earlier, they would capture null for any field not yet assigned.
        responseHandlerCollection.addHandlers(createResponseHandlers());
    }

    /**
     * Builds the XML parser components handed to the ResponseParser, all sharing the one XPath
     * instance created here.
     */
    private ResponseParser.Component[] createResponseParserComponents() {
        XPath xPath = XPathFactory.newInstance().newXPath();

        // @formatter:off
        return new ResponseParser.Component[] {
                new AccountParser(xPath),
                new AdAdapterParametersParser(xPath),
                new AdProviderParser(xPath),
                new APIParser(xPath),
                new GameConfigParser(xPath),
                new MessagesParser(xPath),
                new RegisterIapParser(xPath),
                new OffersParser(xPath),
                new RewardParser(xPath),
                new SessionIDParser(xPath),
                new UTCTimeParser(xPath),
                new ZoneConfigParser(xPath),
                new ActionsConfigParser(xPath),
                new RootAttributesParser(xPath),
                new DNSParser(xPath),
                new VastConfigParser(xPath),
                new AdConfigParser(xPath),
                new SetGdprStateParser(xPath)
        };
        // @formatter:on
    }

    /**
     * Builds the handlers that act on parsed responses. mServerTimeManager is registered directly
     * as a handler, and the others wrap managers created in the constructor.
     */
    private ResponseHandler[] createResponseHandlers() {
        // @formatter:off
        return new ResponseHandler[] {
                new AdAdapterHandler(mAdAdapterCollection, mAdLoader, mVastCacheManager),
                new AdZoneHandler(mAdZoneCollection),
                new InAppNotificationHandler(mNotificationManager),
                new NewSessionHandler(mRequestBuilder, mListener, mFuseDebug, mPushManager, mAdManager, mAdBodyRequestManager),
                new GameConfigHandler(mGameConfigManager, mListener),
                new UpdateAvailableHandler(mSdkVersion),
                mServerTimeManager,
                new DNSHandler(mRequestBuilder),
                new RTATimingReporter(mApi),
                new ActionBlockHandler(mApi),
                new VastTagHandler(mActivityProvider, mVastCacheManager, mVastContentManager, mApi, mActivityMonitor),
                new GdprStateHandler(mGdprManager)
        };
        // @formatter:on
    }

    /**
     * A session counts as started once the request builder holds any non-null session ID.
     */
    public boolean isSessionStarted() {
        return mRequestBuilder.getSessionID() != null;
    }

    /**
     * Gathers device data, builds a result listener, then starts the advertising ID lookup, whose
     * completion sends the session request. Personal fields are null when the user opted out,
     * while screen density, bundle name and Android ID are always read. The method returns before
     * the request is sent.
     */
    public void startSession(Activity activity) {
        /*
         * Gather all the information we need.
         * The following data points are not reported if the user has opted out.
         */
        final boolean userOptedOut = mUserInfoManager.getOptOut();

        final String deviceModel = userOptedOut ? null : mDeviceInfo.getDeviceModel();
        final String deviceSDKLevel = userOptedOut ? null : mDeviceInfo.getDeviceSDKLevel();
        final String deviceHardwareName = userOptedOut ? null : mDeviceInfo.getDeviceHardwareName();
        final String localeCountry = userOptedOut ? null : mDeviceInfo.getLocaleCountry();
        final String localeLanguage = userOptedOut ? null : mDeviceInfo.getLocaleLanguage();
        final String localeTimezone = userOptedOut ? null : mTimezoneInfo.getTimezoneAbbreviation();
        final String timezoneOffset = userOptedOut ? null : String.valueOf(mTimezoneInfo.getTimezoneOffset());
        final Integer screenDensity = mDeviceInfo.getScreenDensity();

        final boolean debugEnableTimings = false;
        final boolean debugOverrideThrottle = false;

        final String gameBundleId = mDeviceInfo.getApplicationBundleName();
        final String androidId = mDeviceInfo.getAndroidID();

        // Each callback receives this FuseCore as owner. A completed request whose session ID is
        // null or empty still counts as a login failure.
        Action.ActionListener<FuseCore> sessionStartedHandler = new Action.ActionListener<FuseCore>(this) {
            @Override
            public void onActionRequestCompleted(FuseCore owner, Response response) {
                if (StringUtil.isNullOrEmpty(response.sessionID)) {
                    owner.mListener.sessionLoginError(FuseError.SESSION_FAILURE);
                }
            }

            @Override
            public void onActionRequestFailed(FuseCore owner, @NonNull FuseError error) {
                // Check if the device is connected to the Internet
                // Report "Not Connected" if not
                if (!owner.mDeviceInfo.isConnectedToInternet()) {
                    owner.mListener.sessionLoginError(FuseError.NOT_CONNECTED);
                } else {
                    owner.mListener.sessionLoginError(error);
                }
            }
        };

        // The session is started once the advertising ID lookup has finished.
        new PlayServicesAdvertisingIdTask(activity) {

            @Override
            protected void onPostExecute(String[] resultPair) {
                // Without a result, an empty ID and no limited ad tracking are reported.
                String advertisingId = resultPair != null ? resultPair[0] : "";
                // Only "true" in any letter case as the second element marks tracking as limited.
                boolean limitedAdTracking = resultPair != null && Boolean.parseBoolean(resultPair[1]);

                // The ID and tracking flag are stored on the request builder before the session
                // request, so that request carries them.
                mRequestBuilder.setAdvertisingId(advertisingId);
                mRequestBuilder.setLimitedAdTracking(limitedAdTracking);

                mApi.startSession(deviceModel, deviceSDKLevel, deviceHardwareName, localeCountry,
                        localeLanguage, localeTimezone, timezoneOffset, debugEnableTimings,
                        debugOverrideThrottle, screenDensity, userOptedOut, gameBundleId, androidId,
                        sessionStartedHandler);

            }
        }.execute();
    }

    /**
     * Replaces only the wrapper's inner listener, so every component holding the wrapper sees the
     * new listener at once.
     */
    public void setListener(@Nullable FuseSDKListener listener) {
        mListener.setListener(listener);
    }

}
