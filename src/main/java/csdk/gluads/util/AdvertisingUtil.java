/*
 * Sends broadcasts through LocalBroadcastManager, so only receivers registered in this process get
 * them. The action string is the whole message and carries no extras.
 */
package csdk.gluads.util;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import csdk.gluads.PrivacyStatus;
import csdk.gluads.impl.AdvertisingImpl;

public class AdvertisingUtil {
    public static void broadcastNetworkIntent(@NonNull Context context, String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Records the privacy stage on the AdvertisingImpl first, then broadcasts; for example, status
     * granted and privacyId gdpr give the action privacy.stage.granted.gdpr.
     */
    public static void updatePrivacyInfoAndBroadcast(@NonNull Context context, String privacyId, @NonNull String status, IAction1<PrivacyStatus> action, @NonNull AdvertisingImpl advertising) {
        advertising.setAdvertisingPrivacyStage(privacyId, status, action);
        broadcastNetworkIntent(context, "privacy.stage." + status + "." + privacyId);
    }
}
