/*
 * Broadcasts intents within this process, so receivers in other apps never see them.
 */
package com.nordanix.plugins.ajavatools.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends the intents as in-process broadcasts.
 */
public class LocalBroadcastManagerSender implements IIntentSender {
    private final Context mContext;

    /**
     * Keeps the application context, so a sender made from an activity does not hold on to that
     * activity.
     */
    public LocalBroadcastManagerSender(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void send(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
