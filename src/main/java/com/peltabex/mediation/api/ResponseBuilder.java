/*
 * Collects the parts of a parsed server reply through chained setters and add methods, each
 * returning this, and `createResponse` turns them into one Response. List-valued parts start empty
 * and grow with each add call. Map-valued parts stay null until their first add. Scalar parts keep
 * their defaults (null, or -1 for server time) unless set. `createResponse` should come after all
 * rewards, offers and ad zones have been added, because only then does it attach each reward and
 * offer to its matching zone before copying the lists into arrays.
 */
package com.peltabex.mediation.api;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.caching.VastCacheConfig;
import com.peltabex.mediation.data.APIVersion;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Message;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.data.Reward;
import com.peltabex.mediation.data.VerifiedPurchase;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.login.Account;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponseBuilder {
    private static final String TAG = "ResponseBuilder";
    private String sessionID = null;
    private String welcomeMessage = null;
    private APIVersion latestVersion = null;
    /**
     * -1 marks a server time that was never set, and it is passed to Response unchanged.
     */
    private long serverTime = -1;
    private ArrayList<Message> messages = new ArrayList<Message>();
    /**
     * Stays null unless `setGameConfig` is called, and the map given there is stored as the same
     * reference.
     */
    @Nullable
    private HashMap<String, String> gameConfig = null;
    private Account userAccount = null;
    private ArrayList<AdZone> adZones = new ArrayList<AdZone>();
    private ArrayList<AdAdapterConfig> adAdapterConfigs = new ArrayList<AdAdapterConfig>();
    private ArrayList<AdAdapterParameters> adAdapterParameters = new ArrayList<AdAdapterParameters>();
    private ArrayList<Offer> offers = new ArrayList<Offer>();
    private ArrayList<Reward> rewards = new ArrayList<Reward>();
    /**
     * Created lazily by `addDNSEntry`, so Response receives null rather than an empty map when no
     * entry was added.
     */
    @Nullable
    private HashMap<String, String> dnsEntries;
    /**
     * Null until the first `addError`, and then holds at most one error per action type.
     */
    @Nullable
    private HashMap<ActionType, FuseError> errors = null;
    /**
     * Keyed by action id with the start flag as value, and created lazily in `addAction`, so it
     * stays null if that is never called.
     */
    @Nullable
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Boolean> actions;
    /**
     * After `setRTAActions`, holds one ActionType per given id, at the same index as the id.
     */
    @Nullable
    public ActionType[] rtaActions;
    @Nullable
    private Integer globalProviderTimeout = null;
    /**
     * A boxed Float with no initializer, so it reaches Response as null unless
     * `setServerResponseTime` is called.
     */
    private Float serverResponseTime;
    @Nullable
    private Integer autoFetchAdDelay = null;
    @Nullable
    public VerifiedPurchase.VerificationResponse purchaseVerification;
    @Nullable
    private Boolean autoloadOnStart;
    @Nullable
    private Boolean autoloadOnAdClose;
    @Nullable
    private Integer vastExpiryDays;
    @Nullable
    VastCacheConfig vastCacheConfig;
    private AdAdapterIdentifier[] vastPriorityList;
    @Nullable
    private Integer numConcurrentLoadsWifi;
    @Nullable
    private Integer numConcurrentLoadsCell;
    /**
     * Kept as the raw integer, and GdprStateHandler later maps it to a GdprState.
     */
    @Nullable
    private Integer setGdprState;

    @NonNull
    public ResponseBuilder setSessionID(@NonNull String sessionID) {
        this.sessionID = sessionID;
        return this;
    }

    public ResponseBuilder setWelcomeMessage(@NonNull String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
        return this;
    }

    public ResponseBuilder setLatestVersion(@NonNull String version) {
        // The string is turned into an APIVersion at set time, so anything its constructor throws
        // surfaces here rather than in `createResponse`.
        latestVersion = new APIVersion(version);
        return this;
    }

    public ResponseBuilder setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return this;
    }

    public ResponseBuilder setPurchaseVerification(@Nullable VerifiedPurchase.VerificationResponse purchaseVerification) {
        this.purchaseVerification = purchaseVerification;
        return this;
    }

    public ResponseBuilder addMessage(@NonNull Message msg) {
        messages.add(msg);
        return this;
    }

    public ResponseBuilder setGameConfig(@NonNull HashMap<String, String> gameConfig) {
        this.gameConfig = gameConfig;
        return this;
    }

    public ResponseBuilder addAccount(@NonNull Account account) {
        // Only one account is kept, and a second call replaces the first.
        userAccount = account;
        return this;
    }

    public ResponseBuilder addAdZones(@NonNull AdZone adZone) {
        adZones.add(adZone);
        return this;
    }

    public ResponseBuilder addOffer(@NonNull Offer offer) {
        offers.add(offer);
        return this;
    }

    public ResponseBuilder addReward(@NonNull Reward reward) {
        rewards.add(reward);
        return this;
    }

    public ResponseBuilder addAdAdapterConfigs(@NonNull AdAdapterConfig adAdapterConfig) {
        adAdapterConfigs.add(adAdapterConfig);
        return this;
    }

    public ResponseBuilder addAdAdapterParameters(@NonNull AdAdapterParameters adAdapterParameter) {
        adAdapterParameters.add(adAdapterParameter);
        return this;
    }

    public ResponseBuilder addDNSEntry(@NonNull String key, @NonNull String value) {
        // The map is created on first use, which keeps `dnsEntries` null for replies without DNS
        // data.
        if (dnsEntries == null) {
            dnsEntries = new HashMap<String, String>();
        }
        dnsEntries.put(key, value);
        return this;
    }

    public ResponseBuilder setGlobalProviderTimeout(int timeoutValue) {
        globalProviderTimeout = timeoutValue;
        return this;
    }

    public ResponseBuilder addAction(int id, boolean start) {
        if (actions == null) {
            actions = new HashMap<Integer, Boolean>();
        }
        // A repeated id overwrites the earlier flag; for example, `addAction(3, true)` then
        // `addAction(3, false)` leaves 3 mapped to false.
        actions.put(id, start);
        return this;
    }

    public ResponseBuilder setRTAActions(@NonNull int[] rtaActionIds) {
        // Replaces any earlier array with a new one of equal length, so ids {2, 5} give a
        // two-element array built with `ActionType.fromValue`.
        rtaActions = new ActionType[rtaActionIds.length];
        for (int i = 0; i < rtaActionIds.length; i++) {
            rtaActions[i] = ActionType.fromValue(rtaActionIds[i]);
        }
        return this;
    }

    public ResponseBuilder addError(@NonNull ActionType actionType, @NonNull FuseError error) {
        if (errors == null) {
            errors = new HashMap<ActionType, FuseError>();
        }
        // A second error for the same action type replaces the first.
        errors.put(actionType, error);
        return this;
    }

    public ResponseBuilder setAutoloadOnStart(@Nullable Boolean autoload) {
        this.autoloadOnStart = autoload;
        return this;
    }

    public ResponseBuilder setAutoloadOnAdClose(boolean autoload) {
        // Takes a primitive, so once this is called the field can no longer be null, unlike with
        // `setAutoloadOnStart`.
        this.autoloadOnAdClose = autoload;
        return this;
    }

    public ResponseBuilder setVastCacheConfig(@NonNull VastCacheConfig config) {
        this.vastCacheConfig = config;
        return this;
    }

    public ResponseBuilder setGdprState(int gdprState) {
        this.setGdprState = gdprState;
        return this;
    }

    public Response createResponse() {
        // Each reward goes to the first zone whose id equals `reward.zoneId`. A later reward for
        // the same zone replaces the earlier one, and a reward with no matching zone is only
        // logged.
        for (Reward reward : rewards) {
            boolean found = false;
            for (AdZone adZone : adZones) {
                if (adZone.id == reward.zoneId) {
                    found = true;
                    adZone.rewardedObject = reward;
                    break;
                }
            }
            if (!found) {
                FuseLog.e(TAG, "Couldn't find zone to apply reward to: " + reward);
            }
        }
        // Offers are matched to zones the same way, but the offer type picks which of the zone's
        // two offer slots gets it, so one zone can hold one offer of each kind.
        for (Offer offer : offers) {
            boolean found = false;
            for (AdZone ad : adZones) {
                if (ad.id == offer.adZoneID) {
                    found = true;
                    // offer type 51 is an in-app purchase offer
                    if (offer.t == 51) {
                        ad.IAPOfferObject = offer;
                    } else {
                        ad.virtualGoodsOfferObject = offer;
                    }
                    break;
                }
            }
            if (!found) {
                FuseLog.e(TAG, "Couldn't find zone to apply reward to");
            }
        }
        // The zones were changed in place above, so this array carries the attached rewards and
        // offers; the maps further down are passed on without copying here.
        AdZone[] adZonesArray = this.adZones.toArray(new AdZone[this.adZones.size()]);
        Message[] messagesArray = this.messages.toArray(new Message[this.messages.size()]);
        AdAdapterConfig[] adAdapterConfigsArray = this.adAdapterConfigs.toArray(new AdAdapterConfig[this.adAdapterConfigs.size()]);
        AdAdapterParameters[] adAdapterParametersArray = this.adAdapterParameters.toArray(new AdAdapterParameters[this.adAdapterParameters.size()]);
        // Arguments follow Response's constructor order. Fields never set arrive as null (or -1
        // for server time), while the four list-based arrays are never null, only possibly empty.
        return new Response(sessionID, welcomeMessage, latestVersion, serverTime, messagesArray, gameConfig, userAccount, adZonesArray, adAdapterConfigsArray, adAdapterParametersArray, dnsEntries, actions, globalProviderTimeout, rtaActions, errors, serverResponseTime, autoFetchAdDelay, autoloadOnStart, autoloadOnAdClose, vastExpiryDays, purchaseVerification, vastCacheConfig, vastPriorityList, numConcurrentLoadsWifi, numConcurrentLoadsCell, setGdprState);
    }

    public ResponseBuilder setServerResponseTime(float serverResponseTime) {
        this.serverResponseTime = serverResponseTime;
        return this;
    }

    public ResponseBuilder setAutoFetchAdDelay(@Nullable Integer autoFetchAdDelay) {
        this.autoFetchAdDelay = autoFetchAdDelay;
        return this;
    }

    public ResponseBuilder setVastExpiryDays(int days) {
        this.vastExpiryDays = days;
        return this;
    }

    public ResponseBuilder setVastPriorityList(AdAdapterIdentifier[] vastProviders) {
        this.vastPriorityList = vastProviders;
        return this;
    }

    public ResponseBuilder setNumConcurrentLoadsWifi(@Nullable Integer numLoads) {
        this.numConcurrentLoadsWifi = numLoads;
        return this;
    }

    public ResponseBuilder setNumConcurrentLoadsCell(@Nullable Integer numLoads) {
        this.numConcurrentLoadsCell = numLoads;
        return this;
    }
}
