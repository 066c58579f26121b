/*
 * A single process-wide EventBus backed by the support library's LocalBroadcastManager, where
 * receivers only get broadcasts sent within this app's process. isSupported tells whether that
 * library is present, which getInstance needs.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * EventBus over the support library's LocalBroadcastManager.
 */
public class LocalBroadcastManagerEventBus implements EventBus {

    private static LocalBroadcastManagerEventBus sInstance;

    private final LocalBroadcastManager mManager;

    private LocalBroadcastManagerEventBus(Context context) {
        mManager = LocalBroadcastManager.getInstance(context);
    }

    /** False when the support library is not in the app. */
    public static boolean isSupported() {
        try {
            // Resolving the class literal loads LocalBroadcastManager; if the support library is
            // absent this throws NoClassDefFoundError, caught below.
            LocalBroadcastManager.class.getName();
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    public static synchronized EventBus getInstance(Context context) {
        if (sInstance == null) {
            // Created once under the class lock and given the application context, so the instance
            // keeps no Activity alive; later calls ignore their context argument.
            sInstance = new LocalBroadcastManagerEventBus(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        mManager.registerReceiver(receiver, filter);
    }

    @Override
    public void unregister(BroadcastReceiver receiver) {
        mManager.unregisterReceiver(receiver);
    }
}
