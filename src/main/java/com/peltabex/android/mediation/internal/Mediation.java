/*
 * Parses the partner config into a MediationConfig, tracks the current Activity from lifecycle
 * events received on the core bus, and starts the mediation SDK once both are present.
 * onPartnerInitConfig and the first Activity event each call initInternalSdk, which allows only
 * one outstanding request through mIsWaitingForInit and counts attempts in mInitRetriesCount. The
 * listener from createInternalListener reports back through onSessionStartReceived, which
 * registers the content mediator, marks the partner initialized and pushes the GDPR state, or
 * through onSessionLoginError, which clears the waiting flag and tries again while retries remain.
 * The GDPR state is derived by getGdprState from the user's privacy applicability and consent, and
 * is sent again on each privacy change event.
 */
package com.peltabex.android.mediation.internal;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.PeltabexLifeCycleTracker;
import com.peltabex.android.analytics.internal.session.UserSession;
import com.peltabex.android.analytics.session.PeltabexUser;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketplace.internal.partner.PeltabexPartner;
import com.peltabex.android.marketplace.internal.partner.PeltabexPartnerInitializer;
import com.peltabex.android.mediation.internal.content.MediationContentMediator;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.gdpr.GdprState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Connects the Peltabex partner setup to the mediation SDK. The SDK session request is sent only
 * once a config with a non-empty gameId and an Activity are both known. Success is reported back
 * through onSessionStartReceived.
 */
public class Mediation implements PeltabexPartner, PeltabexPartnerInitializer {

    private static final String LOG_TAG = Mediation.class.getSimpleName();

    /**
     * Compared with partnerName in onPartnerInitConfig; a config for any other partner name is
     * logged as an error and not parsed.
     */
    private static final String PARTNER_NAME = "fuse";

    private static final String INTERNAL_SDK_VERSION = FuseSDK.libraryVersion();

    private static final String INTERNAL_SDK_PLATFORM_NATIVE = "peltabex-android";

    /**
     * %1$s receives the plugin name, the part of sdkPlugin before the first ":".
     */
    private static final String INTERNAL_SDK_PLATFORM_TEMPLATE_PLUGIN = "peltabex-%1$s-android";

    private static final String SDK_PLUGIN_NAME_DELIMITER = ":";

    /**
     * getReflectedPropertyKeys hands out this same list instance to every caller.
     */
    private static final List<String> SDK_REFLECTED_PROPERTY_KEYS = new ArrayList<String>() {{
        add("sdk.plugin");
    }};

    @NonNull
    private PeltabexContext mPeltabex;

    @NonNull
    private PeltabexLogger mLogger;

    /**
     * Stays null until a partner config parses; while it is null, initInternalSdk sends nothing.
     */
    @Nullable
    private MediationConfig mCurrentConfig = null;

    /**
     * Set only by onSessionStartReceived; once true, further configs are ignored and Activity
     * events no longer start an init.
     */
    private boolean mIsInitialized = false;

    /**
     * The last Activity seen as created, started or resumed; it is the Activity handed to
     * FuseSDK.init.
     */
    private Activity mCurrentActivity = null;

    /**
     * Incremented before each request is sent; requests stop once it exceeds
     * config.maxInitRetries.
     */
    private int mInitRetriesCount = 0;

    /**
     * True from sending a request until the SDK reports session start or a login error, so a
     * second request cannot be sent while one is pending.
     */
    private boolean mIsWaitingForInit = false;

    @NonNull
    private MediationContentMediator mMediator;


    public Mediation(@NonNull final PeltabexContext peltabex, @NonNull final MediationContentMediator mediator) {
        mPeltabex = peltabex;
        mLogger = peltabex.getLogger();
        mMediator = mediator;
        // Registering makes handleActivityTrackEvent and onPrivacyStateChanged receive bus events
        // from construction on.
        peltabex.getCoreComponent().bus().register(this);
    }

    @Override
    @NonNull
    public String getName() {
        return PARTNER_NAME;
    }

    @Override
    @NonNull
    public String getVersion() {
        return INTERNAL_SDK_VERSION;
    }

    @Override
    @Nullable
    public PeltabexPartnerInitializer getInitializer() {
        return this;
    }

    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    @NonNull
    public List<String> getReflectedPropertyKeys() {
        return SDK_REFLECTED_PROPERTY_KEYS;
    }

    /**
     * Synchronized with the Activity handler and the SDK callbacks because all of them read and
     * write the same init state. If the JSON fails to parse, the exception is thrown before the
     * assignment, so any earlier config stays in place.
     */
    @Override
    public synchronized void onPartnerInitConfig(String partnerName, JsonElement partnerData) {
        if (!isInitialized()) {
            if (PARTNER_NAME.equals(partnerName) && partnerData != null) {
                try {
                    mCurrentConfig = mPeltabex.getCoreComponent().gson()
                                             .fromJson(partnerData, MediationConfig.class);
                    initInternalSdk();
                } catch (JsonSyntaxException e) {
                    mLogger.e(LOG_TAG,
                            "Failed to initialize internal mediation SDK due to invalid " + "partnerData",
                            e);
                }
            } else {
                mLogger.e(LOG_TAG, "Failed to initialize internal mediation SDK due to invalid " + "config:"
                                   + " partnerName=" + partnerName + " partnerData=" + partnerData);
            }
        }
    }

    @Subscribe
    public synchronized void handleActivityTrackEvent(PeltabexLifeCycleTracker.ActivityTrackEvent event) {
        mLogger.d(LOG_TAG,
                "Handling ActivityTrackEvent activity=" + event.mActivity + " activityState="
                + event.mActivityState);
        // Any other activity state leaves the stored Activity and the init state as they are.
        switch (event.mActivityState) {
            case CREATED:
            case STARTED:
            case RESUMED:
                // Read before the field is overwritten, so only the first Activity ever seen can
                // trigger an init from here; later Activities only replace the reference.
                boolean isFirstKnownActivity = mCurrentActivity == null;
                mCurrentActivity = event.mActivity;
                mLogger.d(LOG_TAG, "Set current Activity mCurrentActivity=" + mCurrentActivity
                                   + " isFirstKnownActivity=" + isFirstKnownActivity);

                if (isFirstKnownActivity && !isInitialized()) {
                    /*
                     * We have an Activity after our last SDK init attempt failed due to not
                     * having an Activity, so we attempt to re-init the mediation SDK again.
                     */
                    initInternalSdk();
                }
                break;
        }
    }

    /**
     * Reached through MediationListenerImpl when the SDK reports a started session.
     */
    synchronized void onSessionStartReceived() {
        mLogger.i(LOG_TAG, "onSessionStartReceived");
        PeltabexContentMediator.register(mPeltabex, mMediator);
        mIsInitialized = true;
        mIsWaitingForInit = false;
        // Sends the state as it is now, not only the default that was passed in the init options.
        FuseSDK.setGDPRState(getGdprState(mPeltabex));
    }

    /**
     * The retry succeeds only if config, gameId and Activity are still present and retries remain.
     */
    synchronized void onSessionLoginError(@NonNull final FuseError error) {
        mLogger.w(LOG_TAG, "onSessionLoginError error=" + error);
        mIsWaitingForInit = false;
        initInternalSdk();
    }

    /**
     * Every condition must hold for a request to go out. With maxInitRetries = 2 the counter is 0,
     * 1 and 2 before each send, so at most three requests go out, and a fourth call finds 3 > 2
     * and does nothing. If a condition fails, nothing changes, and a later config, first Activity
     * or login error can try again.
     */
    private void initInternalSdk() {
        mLogger.i(LOG_TAG, "Initializing internal mediation SDK");
        final MediationConfig config = mCurrentConfig;
        final Activity activity = mCurrentActivity;
        if (config != null && !TextUtils.isEmpty(config.gameId) && activity != null
                && mInitRetriesCount <= config.maxInitRetries && !mIsWaitingForInit) {
            mInitRetriesCount++;
            mIsWaitingForInit = true;
            mLogger.i(LOG_TAG, "Sending internal mediation SDK session request: sdkVersion="
                               + getVersion());
            String sdkPlatform = INTERNAL_SDK_PLATFORM_NATIVE;
            if (!TextUtils.isEmpty(config.sdkPlugin)) {
                // For sdkPlugin "abc:1.0" the platform becomes "peltabex-abc-android".
                // StringTokenizer skips leading delimiters, so ":abc" gives "abc" as well. A value
                // made only of ":" keeps the native platform.
                StringTokenizer tokenizer = new StringTokenizer(config.sdkPlugin,
                        SDK_PLUGIN_NAME_DELIMITER);
                if (tokenizer.hasMoreTokens()) {
                    String pluginName = tokenizer.nextToken();
                    if (!TextUtils.isEmpty(pluginName)) {
                        sdkPlatform = String.format(INTERNAL_SDK_PLATFORM_TEMPLATE_PLUGIN, pluginName);
                    }
                }
            }
            FuseSDK.setPlatform(sdkPlatform);
            // Base options come from InitOptionsUtil; the debug and default GDPR entries are added
            // on top of them.
            HashMap<String, String> options = InitOptionsUtil.create(mPeltabex);
            if (mPeltabex.getLogger().isDebugEnabled()) {
                options.put("FuseSDKOption_EnableDebugLogging", Boolean.toString(true));
            }
            // Sends the numeric value of the same state that getGdprState returns.
            options.put("FuseSDKOption_DefaultGDPRState", Integer.toString(getGdprState(mPeltabex).getValue()));
            FuseSDK.init(config.gameId, activity, options, createInternalListener());
            mLogger.i(LOG_TAG, "Sent internal mediation SDK session request");
        }
    }

    /**
     * Overriding this replaces the object that receives SDK callbacks; the default forwards them
     * to this instance and to mMediator.
     */
    protected FuseSDKListener createInternalListener() {
        return new MediationListenerImpl(this, mMediator);
    }

    @Subscribe
    public void onPrivacyStateChanged(UserSession.PrivacyStateChanged event) {
        GdprState state = getGdprState(mPeltabex);
        // While the SDK is pending consent, the result depends on consent alone, so applicability
        // is ignored and the result is never Undefined or NON_GDPR here.
        if (FuseSDK.getGDPRState() == GdprState.GDPR_PENDING_CONSENT) {
            state = PeltabexUser.isEnhancedPrivacyConsentGranted(mPeltabex) ? GdprState.GDPR_CONSENT_GIVEN : GdprState.GDPR_CONSENT_WITHDRAWN;
        }
        FuseSDK.setGDPRState(state);
    }

    /**
     * Unknown applicability gives GDPR_CONSENT_GIVEN with consent and Undefined without it.
     * Applicability false gives NON_GDPR whatever the consent. Applicability true gives
     * GDPR_CONSENT_GIVEN or GDPR_CONSENT_WITHDRAWN according to consent.
     */
    public static GdprState getGdprState(@NonNull final PeltabexContext peltabex) {
        Boolean applicable = PeltabexUser.getEnhancedPrivacyApplicability(peltabex);
        boolean consent = PeltabexUser.isEnhancedPrivacyConsentGranted(peltabex);
        GdprState gdprState = GdprState.Undefined;
        if (null == applicable) {
            if (consent) {
                gdprState = GdprState.GDPR_CONSENT_GIVEN;
            }
        } else  {
            if (!applicable) {
                gdprState = GdprState.NON_GDPR;
            }
            else {
                gdprState = consent ? GdprState.GDPR_CONSENT_GIVEN : GdprState.GDPR_CONSENT_WITHDRAWN;
            }
        }
        return gdprState;
    }
}
