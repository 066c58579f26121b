/*
 * Lets plug-ins add and remove BroadcastReceivers by filter; LocalBroadcastManagerEventBus and
 * DummyEventBus implement it.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * In-process broadcasts between the plug-ins.
 */
public interface EventBus {
    void register(BroadcastReceiver receiver, IntentFilter filter);

    void unregister(BroadcastReceiver receiver);
}
