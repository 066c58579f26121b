package com.nordanix.plugins.gluanalytics.util;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * Used when no broadcast library is present: receivers are never called.
 */
public class DummyEventBus implements EventBus {
    public static final DummyEventBus INSTANCE = new DummyEventBus();

    @Override
    public void register(BroadcastReceiver receiver, IntentFilter filter) {
    }

    @Override
    public void unregister(BroadcastReceiver receiver) {
    }
}
