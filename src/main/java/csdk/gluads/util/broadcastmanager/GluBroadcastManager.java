/*
 * getInstance builds a fresh wrapper on each call. All wrappers share the app's
 * LocalBroadcastManager, but each keeps its own receiver list, so one caller's unsubscribe leaves
 * other callers' receivers registered.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * IBroadcastManger over the support library's LocalBroadcastManager; unsubscribe unregisters every
 * receiver this instance registered.
 */
public class GluBroadcastManager implements IBroadcastManger {
    private final LocalBroadcastManager mManager;
    private final List<BroadcastReceiver> mReceivers = new ArrayList<>();

    private GluBroadcastManager(Context context) {
        mManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Catching Throwable covers linkage errors as well as ClassNotFoundException, so an absent
     * support library yields false.
     */
    public static boolean isSupported() {
        try {
            Class.forName("android.support.v4.content.LocalBroadcastManager");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static GluBroadcastManager getInstance(Context context) {
        return new GluBroadcastManager(context);
    }

    @Override
    public synchronized void subscribe(BroadcastReceiver receiver, IntentFilter filter) {
        mManager.registerReceiver(receiver, filter);
        mReceivers.add(receiver);
    }

    @Override
    public synchronized void unsubscribe() {
        for (BroadcastReceiver receiver : mReceivers) {
            mManager.unregisterReceiver(receiver);
        }
        // Clearing after the loop makes a second unsubscribe a no-op.
        mReceivers.clear();
    }
}
