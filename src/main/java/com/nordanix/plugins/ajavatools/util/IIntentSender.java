/*
 * Delivers an intent; LocalBroadcastManagerSender sends it as an in-process broadcast.
 */
package com.nordanix.plugins.ajavatools.util;

import android.content.Intent;

public interface IIntentSender {
    void send(Intent intent);
}
