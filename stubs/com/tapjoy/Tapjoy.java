// Stand-in for the Tapjoy SDK's entry point: connect (answered on the main looper), privacy, session, user
// id and placements. Test hooks: the recorded values.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Records the key and consent; connect answers on the main looper and fails only on a null or
 * empty key, with no server contact, unlike Tapjoy; the other setters do nothing.
 */
public class Tapjoy {
    /** What Tapjoy was last given, for tests. */
    public static volatile String sdkKey, userConsent;

    private static volatile boolean sConnected;

    public static String getVersion() {
        return "12.4.2";
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public static void connect(Context context, String key, Hashtable<String, ?> flags, final TJConnectListener listener) {
        sdkKey = key;
        final boolean fail = key == null || key.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sConnected = !fail;
                if (fail) {
                    listener.onConnectFailure();
                } else {
                    listener.onConnectSuccess();
                }
            }
        });
    }

    public static void subjectToGDPR(boolean gdprApplies) {
    }

    public static void setUserConsent(String consent) {
        userConsent = consent;
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void setActivity(Activity activity) {
    }

    public static void startSession() {
    }

    public static void setUserID(String id) {
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }
}
