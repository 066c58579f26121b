/*
 * Receives the scheduled-notification alarms and passes them to
 * ANotificationManager.displayNotification after clearing any notifications still shown. It reads
 * the enabled flag from the shared preferences file itself, so a false stored by setEnabled stops
 * alarms that are already pending. Intents with the DISPLAY_NOTIFICATION action take the action
 * path. Intents with no action are shown only when their message extra is non-empty and is not one
 * of the values excluded in onReceive.
 */
package com.nordanix.plugins.anotificationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.text.ParseException;

/**
 * Used as the application level broadcast receiver for scheduled notifications.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "ateam.anotificationmanager.NotificationReceiver";
    private SharedPreferences mSprefs;

    private static void log(String msg, Exception e) {
        ANotificationManager.log(TAG, msg, e);
    }

    private static void displayNotification(Bundle bundle, Context context) {
        String url = bundle.getString("url");
        String source = bundle.getString("source");
        String message = bundle.getString("message");
        String defaultID = ANotificationManager.defaultChannel;

        // The time extra written by NotificationScheduler becomes the notification id and the key
        // that removes the entry from the log; without that extra, the current time is used.
        long timestamp = bundle.getLong("time",System.currentTimeMillis());

        if (source == null) {
            source = ANotificationManager.NOTIFICATION_SOURCE_GAME;
        }

        // Clearing shown notifications first leaves only the new one visible, though
        // displayNotification may still drop it because of the foreground flag or the timeout.
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancelAll();
        } catch (Exception ignored) {
            // failing to cancel shown notifications is not fatal
        }

        ANotificationManager.displayNotification(context, timestamp, message, source);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        mSprefs = context.getSharedPreferences(ANotificationManager.SHAREDPREF_NAME, Context.MODE_PRIVATE);
        // When disabled, the alarm is consumed without showing anything or touching the log.
        if (!mSprefs.getBoolean(ANotificationManager.SHAREDPREF_KEY_ENABLED, true)) {
            return;
        }
        boolean debug  = mSprefs.getBoolean(ANotificationManager.SHAREDPREF_KEY_DEBUG, false);

        // NotificationScheduler always sets an action, so intents without one come from other
        // senders.
        if (intent.getAction() == null) {
            String message = intent.getStringExtra("message");
            if (!TextUtils.isEmpty(message)) {
                if (!message.startsWith("gwallet")    &&
                     !message.equals("servercheck")    &&
                     !message.equals("s3check")) {

                    displayNotification(intent.getExtras(), context);
                }

            }
        } else {
            try {
                processIntentActions(context, intent, debug);
            }
            catch (PackageManager.NameNotFoundException e) {
                log("Packagename want not found.", e);
            }
            catch (ParseException e) {
                log("Error while parsing notification file.", e);
            }
        }
    }

    private void processIntentActions(Context context, Intent intent, boolean debug) throws PackageManager.NameNotFoundException, ParseException {

        // Only the action that NotificationScheduler sets is handled; any other action is ignored.
        if (TextUtils.equals( intent.getAction(), "com.nordanix.intent.action.DISPLAY_NOTIFICATION")) {
            displayNotification(intent.getExtras(), context);
        }
    }
}
