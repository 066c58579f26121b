// Stand-in for Firebase's RemoteMessage: a message as delivered in a Bundle. "from",
// "google.sent_time" and "gcm.notification.body" are the envelope and notification payload; every
// other key is the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            if (!key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, String.valueOf(mBundle.get(key)));
            }
        }
        return data;
    }

    public long getSentTime() {
        Object sentTime = mBundle.get("google.sent_time");
        return sentTime == null ? 0 : Long.parseLong(sentTime.toString());
    }

    public Notification getNotification() {
        String body = mBundle.getString("gcm.notification.body");
        return body == null ? null : new Notification(body);
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
