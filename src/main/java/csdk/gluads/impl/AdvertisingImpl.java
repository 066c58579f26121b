/*
 * Routes ad calls by advertisement type to a map of per-type handlers, and also acts as the
 * listener for those handlers, so their placement and reward events come back here to be enriched,
 * filtered and passed on to the event handler and the outer listener. setComponentHandlers must be
 * called before initialize or any delegating method, because the handler map starts out null.
 * Privacy readiness is tracked as one stage per ad network, seeded to "uninitialzed". The init
 * callback runs at most once between destroy calls: either inside initialize, when the subscriber
 * already reports privacy ready, or later through handleOnInit.
 */
package csdk.gluads.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import csdk.gluads.Consts;
import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.util.Common;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AdvertisingImpl implements IAdvertising, IAdvertisingListener {

    /**
     * Never holds null: a null listener is replaced with NullAdvertisingListener, so every
     * listener.get() call below can be made without a null check.
     */
    @NonNull
    private final AtomicReference<IAdvertisingListener> listener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
    /**
     * Ensures mOnInit runs at most once; destroy resets it so that a later initialize and
     * handleOnInit can run the callback again.
     */
    private boolean hasInitRun;
    private AdsSubscriber mSubscriber;
    private final IBroadcastManger mBroadcastManager;
    private Runnable mOnInit, mOnDestroy;
    /**
     * Keyed by ad network; a second registration for the same network replaces the earlier
     * callback.
     */
    private final Map<String, IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers = Collections.synchronizedMap(Common.createMap());
    /**
     * One stage string per ad network; internal_updatePrivacyStatus scores these values to decide
     * whether every network has reported.
     */
    private final Map<String, String> mPrivacyStages = Collections.synchronizedMap(Common.createMap());
    private GluAdsEventHandler mEventHandler;
    /**
     * Stays null until setComponentHandlers is called; every method that reads it fails with
     * NullPointerException before then.
     */
    private Map<String, IAdvertising> handlers;

    public AdvertisingImpl(IBroadcastManger broadcastManager) {
        // Seeds an entry for each known network, so the map size equals the network count handed
        // to the subscriber.
        for (int i = 0; i< Consts.SDK_ARRAY_AD_NETWORKS.length; i++) {
            mPrivacyStages.put(Consts.SDK_ARRAY_AD_NETWORKS[i], "uninitialzed");
        }
        mBroadcastManager = broadcastManager;
        // The subscriber's isPrivacyReady answer decides whether initialize runs mOnInit
        // immediately or leaves it for handleOnInit.
        mSubscriber = AdsSubscriber.subscribe(mBroadcastManager, this, mPrivacyStages.size());
        hasInitRun = false;
    }

    public void initialize(Runnable onInit, Runnable onDestroy, GluAdsEventHandler eventHandler) {
        mOnDestroy = onDestroy;
        mEventHandler = eventHandler;
        // Registers this object as each handler's listener, so handler events flow through
        // onPlacementEvent and onRewardReceived here.
        for (IAdvertising handler : handlers.values()) {
            handler.setAdvertisingListener(this);
        }
        mOnInit = onInit;
        // If privacy is not ready yet, the callback is only stored here; handleOnInit runs it
        // later, once the flag is still false.
        if (mSubscriber != null && mSubscriber.isPrivacyReady() && !hasInitRun) {
            mOnInit.run();
            hasInitRun = true;
        }
    }

    /**
     * Has no effect when called before initialize has stored the callback, or after the callback
     * has already run.
     */
    public void handleOnInit() {
        if (mOnInit != null && !hasInitRun) {
            mOnInit.run();
            hasInitRun = true;
        }
    }

    /**
     * Stores the caller's map by reference, so the clear in destroy also empties the caller's map.
     */
    public void setComponentHandlers(@NonNull Map<String, IAdvertising> handlers) {
        Common.require(handlers != null, "handlers can't be null.");
        this.handlers = handlers;
    }

    public void updatePrivacyStage(@NonNull String adNetwork, @NonNull String stage) {
        mPrivacyStages.put(adNetwork, stage);
    }

    /**
     * Unlike updatePrivacyStage, this also registers the callback that
     * internal_updatePrivacyStatus later applies to the status.
     */
    public void setAdvertisingPrivacyStage(@NonNull String adNetwork, @NonNull String stage, @NonNull IAction1<PrivacyStatus> onPrivacyStatusUpdate) {
        mPrivacyStatusUpdateHandlers.put(adNetwork, onPrivacyStatusUpdate);
        mPrivacyStages.put(adNetwork, stage);
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        this.listener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        // An unknown advertisement type reads as not loaded instead of raising an error.
        return handler != null && handler.isLoaded(advertisementType, placement, extra);
    }

    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if(handler != null){
            handler.load(advertisementType, placement, extra);
        }else{
            // An unknown type is reported to the listener as a failed loadFinished event rather
            // than thrown, unlike the impression and click paths, which throw.
            listener.get().onPlacementEvent(new PlacementEvent(advertisementType, placement, "loadFinished", new UnsupportedOperationException("Unknown advertisementType: "+advertisementType+"."), extra));
        }
    }

    @Override
    public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if(handler != null){
            handler.show(advertisementType, placement, extra);
        }else{
            // Same approach as load: an unknown type yields a failed showFinished event.
            listener.get().onPlacementEvent(new PlacementEvent(advertisementType, placement, "showFinished", new UnsupportedOperationException("Unknown advertisementType: "+advertisementType+"."), extra));
        }
    }

    @Override
    public void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(identifier != null, "identifier can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if(handler != null){
            handler.onAdvertisementImpression(advertisementType, identifier, extra);
        }else{
            // An unknown type throws here, so the caller sees the error directly.
            throw new UnsupportedOperationException("Unknown advertisementType: "+advertisementType+".");
        }
    }

    @Override
    public void onAdvertisementClick(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(identifier != null, "identifier can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if(handler != null){
            handler.onAdvertisementClick(advertisementType, identifier, extra);
        }else{
            throw new UnsupportedOperationException("Unknown advertisementType: "+advertisementType+".");
        }
    }

    @Override
    public void destroy() {
        // The flag is reset first so that a later initialize can run its callback again.
        hasInitRun = false;
        mBroadcastManager.unsubscribe();
        // The listener is swapped out before the handlers are torn down, so events emitted during
        // teardown still reach the event handler through onPlacementEvent but not the outer
        // listener.
        listener.set(NullAdvertisingListener.INSTANCE);
        for (IAdvertising handler : handlers.values()) {
            handler.destroy();
        }
        // After this, load and show report every type as unknown until setComponentHandlers
        // supplies handlers again.
        handlers.clear();
        if (mOnDestroy != null) {
            mOnDestroy.run();
        }
    }

    @Override
    public void onPause() {
        for (IAdvertising handler : handlers.values()) {
            handler.onPause();
        }
    }

    @Override
    public void onResume() {
        for (IAdvertising handler : handlers.values()) {
            handler.onResume();
        }
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> data) {
        for (IAdvertising handler : handlers.values()) {
            handler.setUserIdentifier(userIdentifier, data);
        }
    }


    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable  Map<String, Object> data) {
        for (IAdvertising handler : handlers.values()) {
            handler.internal_setGemsData(gemsData, data);
        }
    }

    @Override
    public void discard(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        // Only the type is checked; a null identifier is passed straight to the handler.
        Common.require(advertisementType != null, "advertisementType can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if(handler != null){
            handler.discard(advertisementType, identifier, extra);
        }else{
            throw new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + ".");
        }
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> data) {
        for (IAdvertising handler : handlers.values()) {
            handler.setCustomProperties(data);
        }
    }

    @Nullable
    @Override
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if(handler != null){
            return handler.getReward(advertisementType, placement);
        }
        // Returns null for an unknown type, the same as a handler that has no reward.
        return null;
    }

    @Override
    public void onCustomActionReceived(@NonNull CustomAction customAction) {
        listener.get().onCustomActionReceived(customAction);
    }

    @Override
    public void onPlacementEvent(@NonNull PlacementEvent placementEvent) {
        if (TextUtils.equals(placementEvent.status, "showStarted")) {
            // Reading the serving network also clears it in the subscriber, so the network is
            // attached to one showStarted event only. It is added only when the event's extra map
            // exists and the value is non-empty.
            String adNetwork = mSubscriber.GetServedByAdNetworkAndClear();

            if (!TextUtils.isEmpty(adNetwork) && placementEvent.extra != null) {
                placementEvent.extra.put("servedByAdNetwork", adNetwork);
            }
        }
        // The event handler receives every event, including the ones filtered out below, with its
        // extra map intact.
        mEventHandler.onPlacementEvent(placementEvent);
        // Events without a placement reach the event handler only.
        boolean passPlacementEvent = placementEvent.placement != null;
        // Banner show events carrying publisher revenue are not forwarded to the listener.
        if (TextUtils.equals(placementEvent.status, "showStarted") && TextUtils.equals(placementEvent.advertisementType, "banner") && Common.get(placementEvent.extra, "publisher_revenue") != null) {
            passPlacementEvent = false;
        }
        if (passPlacementEvent) {
            // The outer listener receives a copy with the extra map removed.
            listener.get().onPlacementEvent(dropPlacementEventExtraIfNotRequired(placementEvent));
        }
    }

    @Override
    public void onRewardReceived(@NonNull Reward reward) {
        // The event handler is notified before the listener, matching the order used for placement
        // events.
        mEventHandler.onRewardReceived(reward);
        listener.get().onRewardReceived(reward);
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {
        // Scoring works like this: each network is worth 3, networks that are "disabled" or
        // "unsupported" are taken out of the total, "added" scores 3, "started" scores 2, and any
        // other stage scores 0. For example, with one added, one disabled and one started network,
        // total is 9 - 3 = 6 and count is 3 + 2 = 5, so the call throws and names the started
        // network. An empty map gives 0 == 0 and passes.
        int count = 0;
        int total = mPrivacyStages.size() * 3;
        String uninit = "";
        // Iteration holds the synchronized map's own lock, as Collections.synchronizedMap requires
        // when walking its entry set.
        synchronized (mPrivacyStages) {
            for (Map.Entry<String, String> entry : mPrivacyStages.entrySet()) {
                String value = entry.getValue();
                if (value.equals("uninitialzed")) {
                    uninit +=  entry.getKey() + " uninitialzed ";
                } else if (value.equals("disabled") || value.equals("unsupported")) {
                    total -= 3;
                } else if (value.equals("started")) {
                    count += 2;
                    uninit += entry.getKey() + " started ";
                } else if (value.equals("added")) {
                    count += 3;
                }
            }
        }
        if (count != total) {
            // Thrown before any callback runs, so no callback receives a status while some stage
            // is incomplete.
            throw new UnsupportedOperationException("Not all privacy status have been collected: " + uninit);
        }

        for (IAction1<PrivacyStatus> handler : mPrivacyStatusUpdateHandlers.values()) {
            if (handler != null) {
                handler.apply(status);
            }
        }
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> rewards) {
        for (IAdvertising handler : handlers.values()) {
            handler.internal_updateRewardList(rewards);
        }
    }
    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> data) {
        for (IAdvertising handler : handlers.values()) {
            handler.internal_updateAdsFrequency(data);
        }
    }

    private PlacementEvent dropPlacementEventExtraIfNotRequired(PlacementEvent source) {
        // An event that already has no extra map is returned as is, without a copy.
        if (source.extra == null) {
            return source;
        }
        return new PlacementEvent(source.advertisementType, source.placement, source.status, source.error, null);
    }
}
