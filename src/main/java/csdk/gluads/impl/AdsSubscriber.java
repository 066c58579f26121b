/*
 * Subscribes, for each known network, to one action per privacy stage (three) and to the bare
 * network name. A privacy-stage broadcast adds its network, the text after the last dot, to a set;
 * the broadcast that brings the set to mNetworkCount calls handleOnInit, once only. Any other
 * action records the last network that served an ad, which GetServedByAdNetworkAndClear hands out
 * once. State is guarded by this.
 */
package csdk.gluads.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import csdk.gluads.Consts;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;

import java.util.HashSet;
import java.util.Set;

/**
 * Listens to the networks' local broadcasts. Once networkCount networks have reported a privacy
 * stage ("privacy.stage.<stage>.<network>"), privacy is ready and AdvertisingImpl's init runs. A
 * plain "<network>" broadcast marks the network that serves the ad being shown.
 */
public class AdsSubscriber extends BroadcastReceiver {
    private static final String[] STAGES = {Consts.SDK_PRIVACY_STAGE_ADDED, Consts.SDK_PRIVACY_STAGE_DISABLED, Consts.SDK_PRIVACY_STAGE_UNSUPPORTED};

    private final AdvertisingImpl mAdvertising;
    private final int mNetworkCount;
    private final Set<String> mReported = new HashSet<>();
    private boolean mPrivacyReady;
    private String mServedByAdNetwork;

    private AdsSubscriber(AdvertisingImpl advertising, int networkCount) {
        mAdvertising = advertising;
        mNetworkCount = networkCount;
    }

    public static AdsSubscriber subscribe(IBroadcastManger broadcastManager, AdvertisingImpl advertising, int networkCount) {
        AdsSubscriber subscriber = new AdsSubscriber(advertising, networkCount);
        IntentFilter filter = new IntentFilter();
        for (String network : Consts.SDK_ARRAY_AD_NETWORKS) {
            for (String stage : STAGES) {
                filter.addAction(Consts.SDK_PRIVACY_STAGE_PREFIX + stage + "." + network);
            }
            filter.addAction(network);
        }
        broadcastManager.subscribe(subscriber, filter);
        return subscriber;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (!action.startsWith(Consts.SDK_PRIVACY_STAGE_PREFIX)) {
            synchronized (this) {
                mServedByAdNetwork = action;
            }
            return;
        }
        boolean ready;
        synchronized (this) {
            // The set holds network names, so a network reporting several stages counts once; with
            // a count of 2, two stage broadcasts from A then one from B fire on the third.
            mReported.add(action.substring(action.lastIndexOf('.') + 1));
            // mPrivacyReady keeps later broadcasts from calling handleOnInit again; with a count
            // of zero or less the first stage broadcast triggers it.
            ready = !mPrivacyReady && mReported.size() >= mNetworkCount;
            if (ready) {
                mPrivacyReady = true;
            }
        }
        if (ready) {
            // Called after leaving the lock, so handleOnInit never runs while this receiver's lock
            // is held.
            mAdvertising.handleOnInit();
        }
    }

    public synchronized boolean isPrivacyReady() {
        return mPrivacyReady;
    }

    public synchronized String GetServedByAdNetworkAndClear() {
        // Null when no network broadcast arrived since the previous call.
        String network = mServedByAdNetwork;
        mServedByAdNetwork = null;
        return network;
    }
}
