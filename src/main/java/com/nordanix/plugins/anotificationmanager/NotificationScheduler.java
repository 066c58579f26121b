/*
 * Sets and cancels AlarmManager alarms that broadcast to NotificationReceiver at a given
 * wall-clock time. Each alarm's PendingIntent uses the low 32 bits of its time as request code, so
 * cancelNotification needs only that time to rebuild a matching PendingIntent.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class NotificationScheduler {

    private final Context mContext;

    public NotificationScheduler(Context context) {
        mContext = context.getApplicationContext();
    }

    public void scheduleNotification(long when, String message, String link, String channel, String notif_source) {
        Intent intent = displayNotificationIntent()
            .putExtra( "time", when )
            .putExtra( "message", message )
            .putExtra( "url", link )
            .putExtra( "channel", channel )
            .putExtra( "source", notif_source );

        // FLAG_UPDATE_CURRENT with an equal request code and intent reuses the same PendingIntent
        // with new extras, and set then replaces its alarm. As a result, scheduling twice at the
        // same time keeps only the second notification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, (int) when, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
    }

    public void cancelNotification(long when) {
        getAlarmManager().cancel(PendingIntent.getBroadcast(mContext, (int) when, noActionIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
        // PendingIntents match by request code and by intent with extras ignored, so both the form
        // without an action and the form with the display action are rebuilt and cancelled.
        getAlarmManager().cancel(PendingIntent.getBroadcast(mContext, (int) when, displayNotificationIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private Intent noActionIntent() {
        return new Intent(mContext, NotificationReceiver.class);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    private Intent displayNotificationIntent() {
        return new Intent(mContext, NotificationReceiver.class).setAction("com.nordanix.intent.action.DISPLAY_NOTIFICATION");
    }
}
