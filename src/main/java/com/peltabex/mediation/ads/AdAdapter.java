/*
 * Wraps one ad network so the rest of the ad code can initialize it, load and display ads, and
 * hear results through its own listener interfaces. Initialization is lazy: load() calls
 * initNetwork(), which needs a current activity and GDPR permission, and sets the initialized flag
 * only when both checks pass. The network reports events back to this object, which forwards load
 * events to the listener from the latest load() and display events to the listener from the latest
 * successful display(). For networks that track ad bodies, parameters pushed in by
 * updateParameters() count as consumed once displayed and can be marked expired, and these states
 * block loading and availability until new parameters arrive.
 */
package com.peltabex.mediation.ads;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.adapters.NetworkWrapper;
import com.peltabex.mediation.ads.adapters.NetworkWrapperFuseInternal;
import com.peltabex.mediation.ads.adapters.OfferBasedNetworkWrapper;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.gdpr.GdprManager;
import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;

/**
 * Wrapper around a Network SDK, for use by the rest of the ad code.
 * <p/>
 * The network needs an extra init step before ads can be loaded.
 */
public class AdAdapter implements NetworkWrapper.Listener {
    /**
     * Reason used when the GDPR state is Undefined or pending consent.
     */
    private static final String INIT_ERROR_GDPR_BLOCKED = "Adapter cannot initialize or load due to GDPR Consent State";
    /**
     * Fallback reason for any other GDPR state the network refuses.
     */
    private static final String INIT_ERROR_NOT_GDPR_COMPATIBLE = "Adapter is not GDPR compatible";
    private static final String INIT_ERROR_NO_ACTIVITY = "No appropriate activity is currently known";

    /**
     * Source of the timeouts, media type, init delay and base network parameters.
     */
    private final AdAdapterConfig config;
    private final String tag;
    private final ActivityProvider activityProvider;
    private final int mediaType;
    /**
     * Adapter id from the config plus an optional zone id; AdAdapterCollection keys its map on
     * this value.
     */
    private final AdAdapterIdentifier id;
    /**
     * The three timeouts are picked per load reason by getTimeoutForLoadReason().
     */
    private final int showAdTimeout;
    private final int preloadAdTimeout;
    private final int otherLoadingTimeout;
    private final NetworkWrapper network;
    private Activity activity;
    /**
     * Parameters handed to the network on init and on every load; rebuilt from the config by
     * updateParameters().
     */
    private HashMap<String, String> parameters;
    /**
     * Negative means lazy init, zero means immediate and positive means delayed, as read by
     * AdAdapterCollection.scheduleAdapterAutoInit().
     */
    private int initDelay;
    /**
     * Raw flag; it only takes effect through isExpired(), which also requires the network to track
     * ad bodies.
     */
    private boolean isExpired;
    /**
     * Set when an ad is displayed and cleared when new parameters arrive.
     */
    private boolean mraidAdConsumed = false;
    private boolean mIsTablet = false;
    /**
     * Becomes true once network.init() has been called and is never reset, so a later init failure
     * still leaves it true.
     */
    private boolean initialized = false;
    @NonNull
    private final GdprManager gdprManager;
    /**
     * Replaced on each load() call, so network load events reach the most recent caller only.
     */
    private LoadListener loadListener;
    /**
     * Only replaced when display() actually shows an ad.
     */
    private DisplayListener displayListener;
    @Nullable
    private InitListener initListener;
    @Nullable
    private AdBodyListener adBodyListener;
    @Nullable
    private DebugListener debugListener;

    // Placeholder instance without config or network
    AdAdapter() {
        this.id = new AdAdapterIdentifier(1, null);
        this.config = null;
        this.network = null;
        this.tag = null;
        this.showAdTimeout = 1;
        this.preloadAdTimeout = 1;
        this.otherLoadingTimeout = 1;
        this.activityProvider = null;
        this.mediaType = 1;
        this.gdprManager = null;
    }

    public AdAdapter(@NonNull AdAdapterConfig config,
                     @NonNull NetworkWrapper network,
                     @NonNull ActivityProvider activityProvider,
                     @NonNull GdprManager gdprManager,
                     @Nullable Integer zoneId) {
        // Config must be assigned before getBaseParameters() runs, because that method reads the
        // config's network parameters; is_tablet starts as "false" here.
        this.gdprManager = gdprManager;
        this.activityProvider = activityProvider;
        this.id = new AdAdapterIdentifier(config.getId(), zoneId);
        this.config = config;
        this.parameters = getBaseParameters();
        this.network = network;
        // Registers this adapter for all network callbacks, which it then forwards to its own
        // listeners.
        this.network.setListener(this);
        this.tag = "AdAdapter-" + network.getName();
        this.showAdTimeout = config.showAdTimeout;
        this.preloadAdTimeout = config.preloadAdTimeout;
        this.otherLoadingTimeout = config.otherLoadingTimeout;
        this.mediaType = config.mediaType;
        this.initDelay = config.initDelay;
        this.isExpired = false;
    }

    public AdAdapter(@NonNull AdAdapterConfig config,
                     @NonNull NetworkWrapper network,
                     @NonNull ActivityProvider activityProvider,
                     @NonNull GdprManager gdprManager) {
        // A null zone id makes this the base adapter that zone lookups fall back to.
        this(config, network, activityProvider, gdprManager, null);
    }

    /**
     * Safe to call repeatedly: once initialized it does nothing, and without an activity or GDPR
     * permission it returns early so a later call can try again.
     */
    public void initNetwork() {
        if (!this.initialized) {
            // The debug listener hears about the attempt even if the activity or GDPR check below
            // then stops it, and it is not called again.
            if (debugListener != null) {
                debugListener.onAdapterWillInitialize(this);
                debugListener = null;
            }
            Activity activity = activityProvider.get();
            if (activity == null) {
                FuseLog.w(tag, "Could not init as no valid activity found");
                return;
            }

            GdprState gdprState = gdprManager.getGdprState();
            if (!network.isAllowedToInitialize(gdprState)) {
                FuseLog.w(tag, "Not allowed to initialize currently due to GDPR");
                return;
            }

            // Set before calling the network, so a failure the network reports through
            // onAdInitFailed does not cause a retry on the next load.
            initialized = true;
            network.init(activity, parameters, gdprManager.getGdprState());
            FuseLog.i(tag, "Initialized network " + getName() + " version:" + getSdkVersion());
        }
    }

    public boolean isRewarded() {
        return config.isRewarded;
    }

    /**
     * For example, a Preload reason returns preloadAdTimeout, Show returns showAdTimeout, and
     * every other reason shares otherLoadingTimeout.
     */
    public int getTimeoutForLoadReason(LoadReason reason) {
        switch (reason) {
            case Preload:
                return this.preloadAdTimeout;
            case Show:
                return this.showAdTimeout;
            default:
                return this.otherLoadingTimeout;
        }
    }

    public void resumedAfterAdDisplay() {
        this.network.resumedAfterAdDisplay();
    }

    /**
     * Failures found here are reported synchronously through onAdFailedToLoad, which reaches the
     * listener passed in because it is stored first; success is reported later when the network
     * calls onAdLoaded.
     */
    public void load(@NonNull LoadListener loadListener, @NonNull AdZone zone) {
        this.loadListener = loadListener;
        Activity activity = activityProvider.get();

        if (activity == null) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_ACTIVITY, "AdAdapter.load() activity is null"));
            return;
        }

        GdprState gdprState = gdprManager.getGdprState();
        if (!network.isAllowedToInitialize(gdprState)) {
            FuseLog.w(tag, "Ad load/init blocked due to GDPR");

            // Default reason for a GDPR refusal, replaced below when consent is simply not yet
            // known.
            String reason = INIT_ERROR_NOT_GDPR_COMPATIBLE; //Give a misc reason
            //Give a more "specific" reason why we are not loading ads based on gdpr state
            if (gdprState == GdprState.Undefined || gdprState == GdprState.GDPR_PENDING_CONSENT) {
                reason = INIT_ERROR_GDPR_BLOCKED;
            }

            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_GDPR_BLOCKED, reason));
            return;
        }

        // ensure network is setup
        initNetwork();

        if (!this.initialized) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INIT_ERROR, "Adapter not initialized for unknown reason."));
            return;
        }

        // Offer-based networks load against the zone's offer objects and are exempt from the
        // consumed check below.
        boolean isOfferBased = network instanceof OfferBasedNetworkWrapper;

        // Expiry is checked before consumption, so parameters that are both expired and consumed
        // report PROVIDER_AD_EXPIRED.
        if (isExpired()) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_AD_EXPIRED, "AdAdapter.load() parameters have expired"));
            FuseLog.d(tag, "Tried to load but ad parameters have expired");
        } else if (shouldTrackAdBodies() && mraidAdConsumed && !isOfferBased) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, "AdAdapter.load() parameters have been consumed"));
            FuseLog.d(tag, "Tried to load but ad parameters have been consumed");
        } else {
            if (isOfferBased) {
                ((OfferBasedNetworkWrapper) network)
                        .loadAd(activity, parameters, zone.IAPOfferObject, zone.virtualGoodsOfferObject);
            } else {
                network.loadAd(activity, parameters);
            }
        }
    }

    public void setIsConsumed(boolean state) {
        mraidAdConsumed = state;
    }

    public boolean isConsumed() {
        return shouldTrackAdBodies() && mraidAdConsumed;
    }

    public void setContentExpired() {
        this.isExpired = true;
    }

    public boolean isExpired() {
        return shouldTrackAdBodies() && isExpired;
    }

    /**
     * Whether or not the ad network adapter needs new parameters from the Fuse server.
     * Only Fuse internal adapters use MRAID parameters; new ones are needed if no ad is available
     * and the previous parameters have been consumed, have expired or no longer verify.
     *
     * @return true if new MRAID ad parameters should be fetched from Fuse.
     */
    public boolean mraidAdNeedsNewParameters() {
        if(!(this.network instanceof NetworkWrapperFuseInternal)) {
            return false;
        }

        NetworkWrapperFuseInternal network = (NetworkWrapperFuseInternal) this.network;

        if (shouldTrackAdBodies() && initialized && !this.network.isAdAvailable()) {
            if (isExpired() || isConsumed()) {
                return true;
            }

            if (!network.verifyParameters(this.parameters)) {
                return true;
            }

            return false;
        }

        return false;
    }

    public void display(@NonNull AdZone zone, @NonNull Activity activity, @NonNull DisplayListener displayListener) {
        // Explicit check despite the annotation, so a null listener fails fast instead of
        // surfacing later in a callback.
        if (displayListener == null) {
            throw new IllegalArgumentException("displayListener can not be null");
        } else if (!isAdAvailable(zone)) {
            // The stored display listener is left unchanged here; the failure goes only to the
            // listener passed in.
            displayListener.onAdFailedToDisplay(this, AdDisplayError.NetworkError);
            FuseLog.public_w(tag, "Display requested for network : " + network.toString() + " which is not reporting ad available.  This shouldn't happen and will almost certainly fail to display");
        } else {
            // Stored before displayAd() so callbacks the network makes during that call reach this
            // listener.
            this.displayListener = displayListener;
            this.network.displayAd();

            // Marks the current parameters as used, which makes isAdAvailable() false for
            // non-offer networks that track ad bodies until updateParameters() runs; the ad-body
            // listener is told using this adapter's identifier.
            mraidAdConsumed = true;
            if (adBodyListener != null) {
                adBodyListener.onContentConsumed(this.id);
            }
        }
    }

    /**
     * Starts again from the config parameters, so keys from an earlier update that are absent now
     * are dropped and is_tablet reflects the current tablet flag.
     */
    public void updateParameters(@NonNull AdAdapterParameters parameters) {
        isExpired = false;
        this.parameters = getBaseParameters();

        // Server values override config parameters with the same key.
        this.parameters.putAll(parameters.values);

        // Copy beacon and endcard information into the parameters
        for (String key : parameters.beacons.keySet()) {
            this.parameters.put("beacon-" + key, parameters.beacons.get(key));
        }

        // Only the "script" entry of the end card is copied, under "endcard_script".
        String endCardScript = parameters.endCard.get("script");
        if (endCardScript != null) {
            this.parameters.put("endcard_script", endCardScript);
        }

        this.mraidAdConsumed = false;
    }

    /**
     * Returns the live map, so changes made through it affect the next load.
     */
    public HashMap<String, String> getParameters() {
        return this.parameters;
    }

    @Override
    public String toString() {
        return "(" + this.id + ") " + network.getName();
    }

    /**
     * Not initialized means no ad. Offer-based networks ignore the consumed state and ask per
     * offer; other networks need parameters that are neither expired nor consumed and a network
     * reporting an ad.
     */
    public boolean isAdAvailable(@NonNull AdZone zone) {
        if(!initialized) {
            return false;
        }

        boolean isAdAvailable;

        if (network instanceof OfferBasedNetworkWrapper) {
            OfferBasedNetworkWrapper offerBasedNetwork = (OfferBasedNetworkWrapper) network;
            isAdAvailable = !this.isExpired() && offerBasedNetwork.isAdAvailable(zone.IAPOfferObject, zone.virtualGoodsOfferObject);
        } else {
            isAdAvailable = !this.isExpired() && !this.isConsumed() && this.network.isAdAvailable();
        }

        return isAdAvailable;
    }

    @Nullable
    public Integer getAssetId() {
        try {
            String assetIdStr = parameters.get("asset_id");

            return assetIdStr == null ? null : Integer.parseInt(assetIdStr);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public Integer getCampaignId() {
        try {
            // If overrideCampaignId() returns true, complete control is given to the ad network to dictate the campaignId
            if (network.overrideCampaignId()) {
                return network.getCampaignId();
            }

            String campaignIdStr = parameters.get("campaign_id");

            return campaignIdStr == null ? null : Integer.parseInt(campaignIdStr);
        } catch (Exception e) {
            return null;
        }
    }

    public int getMediaType() {
        return this.mediaType;
    }

    public boolean isVideo() {
        return config.isVideo;
    }

    @NonNull
    public String getName() {
        return this.network.getName();
    }

    /**
     * Provide from the network adapter itself the SDK revision.
     *
     * @return SDK revision string, or null.
     */
    @Nullable
    public String getSdkVersion() {
        return this.network.getSdkVersion();
    }

    /**
     * if the form-factor is tablet, this will be true
     *
     * @param isTablet whether the device is a tablet
     */
    public void setIsTablet(boolean isTablet) {
        this.mIsTablet = isTablet;
        this.parameters.put("is_tablet", String.valueOf(isTablet));
    }

    public boolean isTablet() {
        return this.mIsTablet;
    }

    public boolean shouldTrackAdBodies() {
        return this.network.shouldTrackAdBodies();
    }

    /**
     * Copies the config's map, so changes to the returned map do not touch the config.
     */
    public HashMap<String, String> getBaseParameters() {
        HashMap<String, String> baseParameters = new HashMap<>(config.getNetworkParams());
        baseParameters.put("is_tablet", String.valueOf(this.isTablet()));
        return baseParameters;
    }

    public int getInitDelay() {
        return this.initDelay;
    }

    @Override
    public void onAdInitFailed(AdapterInitError adapterInitError) {
        FuseLog.v(tag, "Ad Init Failed");
        if (initListener != null) {
            initListener.onAdInitFailed(adapterInitError);
        }
    }

    /**
     * Only passes the state to the network; the initialized flag is not changed here.
     */
    public void onGdprStateChanged(@NonNull GdprState gdprState) {
        this.network.onGdprStateChanged(gdprState);
    }

    public void setInitListener(@Nullable InitListener initHook) {
        this.initListener = initHook;
    }

    public void setAdBodyListener(AdBodyListener adBodyListener) {
        this.adBodyListener = adBodyListener;
    }

    public void setDebugListener(@Nullable DebugListener debugListener) {
        this.debugListener = debugListener;
    }

    /**
     * Network callbacks from here on log and then forward to whichever listener is currently
     * stored, doing nothing when it is null.
     */
    @Override
    public void onAdLoaded() {
        FuseLog.v(tag, "Ad Cached");
        if (loadListener != null) {
            loadListener.onAdLoaded(this);
        }
    }

    @Override
    public void onAdFailedToLoad(AdapterLoadError adapterLoadError) {
        FuseLog.v(tag, "Ad Failed To Load: " + adapterLoadError.type.name());
        if (loadListener != null) {
            loadListener.onAdFailedToLoad(this, adapterLoadError);
        }
    }

    @Override
    public void onAdDisplayed() {
        FuseLog.v(tag, "Ad Displayed");
        if (displayListener != null) {
            displayListener.onAdDisplayed(this);
        }
    }

    @Override
    public void onAdFailedToDisplay() {
        FuseLog.v(tag, "Ad Failed To Display");
        if (displayListener != null) {
            displayListener.onAdFailedToDisplay(this, AdDisplayError.UnexpectedError);
        }
    }

    @Override
    public void onAdSkipped() {
        FuseLog.v(tag, "Ad Skipped");
        if (displayListener != null) {
            displayListener.onAdSkipped(this);
        }
    }

    @Override
    public void onAdClicked() {
        FuseLog.v(tag, "Ad Clicked");
        if (displayListener != null) {
            displayListener.onAdClicked(this);
        }
    }

    @Override
    public void onAdCompleted() {
        FuseLog.v(tag, "Ad Completed");
        if (displayListener != null) {
            displayListener.onAdCompleted(this);
        }
    }

	@Override
	public void onRewardedVideoCompleted() {
		FuseLog.v(tag, "Ad Rewarded Completed");
		if (displayListener != null) {
			displayListener.onRewardedVideoCompleted(this);
		}
	}

    @Override
    public void onAdClosed() {
        FuseLog.v(tag, "Ad Closed");
        if (displayListener != null) {
            displayListener.onAdClosed(this);
        }
    }

    @Override
    public void onVastError(int code) {
        FuseLog.v(tag, "Vast Error: " + code);
        if (displayListener != null) {
            displayListener.onVastError(this, code);
        }
        if (loadListener != null) {
            loadListener.onVastError(this, code);
        }
    }

    @Override
    public void onVastReplay() {
        FuseLog.v(tag, "Vast Replay");

        if (displayListener != null) {
            displayListener.onVastReplay(this);
        }
    }

    @Override
    public void onVastSkip() {
        FuseLog.v(tag, "Vast Skip");

        if (displayListener != null) {
            displayListener.onVastSkip(this);
        }
    }

    @Override
    public void onVastProgress(int progress) {
        FuseLog.v(tag, "Vast Progress");

        if (displayListener != null) {
            displayListener.onVastProgress(this, progress);
        }
    }

    @Override
    public void onOfferDisplayed(@Nullable Offer offer) {
        FuseLog.v(tag, "Offer Displayed");

        if (displayListener != null) {
            displayListener.onOfferDisplayed(offer);
        }
    }

    @Override
    public void onOfferRejected() {
        FuseLog.v(tag, "Offer Rejected");

        if (displayListener != null) {
            displayListener.onOfferRejected();
        }
    }

    @Override
    public void onOfferAccepted() {
        FuseLog.v(tag, "Offer Accepted");
        if (displayListener != null) {
            displayListener.onOfferAccepted();
        }
    }

    @Override
    public boolean openClickthrough(@NonNull Uri clickthroughUri) {
        return displayListener.openClickthrough(clickthroughUri);
    }

    @Override
    public void onOpenMRaidUrl(String mraidUriString) {
        FuseLog.v(tag, "Mraid URL open: " + mraidUriString);
        if (displayListener != null) {
            displayListener.onOpenMRaidUrl(mraidUriString);
        }
    }

    @Override
    public void sendRequestToBeacon(@NonNull String beaconUrl) {
        FuseLog.v(tag, "Sending beacon: " + beaconUrl);
        if (displayListener != null) {
            displayListener.sendRequestToBeacon(beaconUrl);
        }
    }

    /**
     * Returns the same identifier object as getID().
     */
    @Override
    public AdAdapterIdentifier getIdentifier() {
        return this.id;
    }

    /**
     * The adapter id part of the identifier, without the zone.
     */
    @Override
    public int getNetworkID() {
        return this.id.adapterId;
    }

    @NonNull
    public AdAdapterIdentifier getID() {
        return this.id;
    }

    /**
     * Receives init failures reported by the network after init() was called.
     */
    public interface InitListener {
        void onAdInitFailed(AdapterInitError adapterInitError);
    }

    /**
     * Implemented by the load caller; every call receives this adapter so one listener can serve
     * many adapters.
     */
    public interface LoadListener {
        void onAdLoaded(@NonNull AdAdapter adAdapter);

        void onAdFailedToLoad(@NonNull AdAdapter adAdapter, @NonNull AdapterLoadError adapterLoadError);

        void onVastError(@NonNull AdAdapter adAdapter, int errorCode);
    }

    /**
     * Receives playback, VAST, offer, click-through and beacon events for an ad this adapter is
     * showing.
     */
    public interface DisplayListener {

        void onAdDisplayed(AdAdapter adAdapter);

	    void onRewardedVideoCompleted(AdAdapter adAdapter);

	    void onVastReplay(AdAdapter adAdapter);

        void onVastSkip(AdAdapter adAdapter);

        void onVastProgress(AdAdapter adAdapter, int percent);

        void onAdFailedToDisplay(AdAdapter adAdapter, AdDisplayError adDisplayError);

        void onAdSkipped(AdAdapter adAdapter);

        void onAdClicked(AdAdapter adAdapter);

        void onAdCompleted(AdAdapter adAdapter);

        void onAdClosed(AdAdapter adAdapter);

        void onVastError(AdAdapter adAdapter, int code);

        void onOfferDisplayed(@Nullable Offer offer);

        void onOfferRejected();

        void onOfferAccepted();

        boolean openClickthrough(@NonNull Uri clickthroughUri);

        void onOpenMRaidUrl(@NonNull final String mraidUriString);

        void sendRequestToBeacon(@NonNull final String beaconUrl);
    }

    /**
     * Listen for changes as the ad is displayed/interacted with, to update the runtime data set
     */
    public interface AdBodyListener {
        void onContentConsumed(AdAdapterIdentifier adapterIdentifier);
    }

    /**
     * Told just before this adapter's first init attempt, before the activity and GDPR checks.
     */
    public interface DebugListener {
        void onAdapterWillInitialize(@NonNull AdAdapter adapter);
    }
}
