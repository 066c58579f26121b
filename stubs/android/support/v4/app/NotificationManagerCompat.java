// Stand-in for the Android support library's NotificationManagerCompat: forwards to the platform's
// NotificationManager.
package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {
    private final NotificationManager mManager;

    private NotificationManagerCompat(Context context) {
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public boolean areNotificationsEnabled() {
        // Needs API 24 here; the support library also answers on older platforms.
        return mManager.areNotificationsEnabled();
    }

    public void cancelAll() {
        mManager.cancelAll();
    }
}
