/*
 * Drives ANotificationManager the way Unity's C# side, Android's alarm service and Firebase would,
 * in one fixed sequence. The steps are init with a token callback, channel creation, FCM
 * registration, scheduling relative to now, pause, an alarm firing, two pushed messages, a new
 * token, and clearing. Alarm and notification state is read through Robolectric shadows of the
 * game activity's system services; the notifications field set in run is what printNotifications
 * reads. Each lifecycle step pairs the activity controller's call with the plug-in's matching
 * static call: pause then onPause, resume then onResume.
 */
package com.nordanix.plugins.anotificationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Unity's C# side, Android's alarm and Firebase driving the notification plug-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsExample {
    /**
     * Set in run before printNotifications is first called; it is null until then.
     */
    private ShadowNotificationManager notifications;

    /**
     * Prints the count, then each notification's channel, title and text from its extras; a
     * missing extra prints as null.
     */
    private void printNotifications() {
        System.out.println("  shown: " + notifications.size());
        for (Notification n : notifications.getAllNotifications()) {
            System.out.println("    [" + n.getChannelId() + "] " + n.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Builds the bundle RemoteMessage is made from: a "from" of gpns, the send time in
     * milliseconds under google.sent_time, and the text under "message". It returns the same
     * service only for chaining.
     */
    private static FCMMessagingService deliver(FCMMessagingService service, long sentTime, String text) {
        Bundle data = new Bundle();
        data.putString("from", "gpns");
        data.putLong("google.sent_time", sentTime);
        data.putString("message", text);
        System.out.println("Firebase: message \"" + text + "\"");
        service.onMessageReceived(new RemoteMessage(data));
        return service;
    }

    @Test
    public void run() throws Exception {
        ActivityController<UnityLauncherActivity> game = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
        // Read after setup(), so it is the launcher activity just created.
        Context context = UnityPlayer.currentActivity;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        System.out.println("C#: init, CreateChannel(General, general), registerWithFcm");
        // The callback only prints the token it is handed.
        ANotificationManager.init(context, true, token -> System.out.println("C# Callbacks.onRegisteredWithFcm(" + token + ")"));
        ANotificationManager.CreateChannel("General", "general");
        ANotificationManager.registerWithFcm();
        // Lets main-looper work posted by init, channel creation and registration run before
        // scheduling.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("C#: scheduleNotificationSecFromNow(3600, \"Come back!\", null, game)");
        // 3600 seconds puts the alarm one hour ahead; the LOG preference is printed right after to
        // show what was recorded.
        ANotificationManager.scheduleNotificationSecFromNow(3600, "Come back!", null, "game");
        System.out.println("  alarms: " + alarms.getScheduledAlarms().size() + ", LOG: "
                + ANotificationManager.getSharedPreferences(context).getString("LOG", null));

        System.out.println("Game goes to the background: C# onPause()");
        game.pause();
        ANotificationManager.onPause();

        System.out.println("Android: the alarm fires");
        // Fires the first scheduled alarm; the idle that follows runs any posted work before the
        // notifications are listed.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        printNotifications();

        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        deliver(service, System.currentTimeMillis(), "Hi from the server");
        System.out.println("  (the plug-in shows at most one notification per 20 s)");
        printNotifications();
        System.out.println("(20 s later)");
        // 20001 ms is one millisecond past the 20 s gap, so the second message's current-time
        // stamp falls outside it.
        Thread.sleep(20001);
        deliver(service, System.currentTimeMillis(), "Hi again");
        printNotifications();

        System.out.println("Firebase: onNewToken(tok-1)");
        service.onNewToken("tok-1");

        System.out.println("C#: schedule two, clearScheduledNotifications(), clearActiveNotifications()");
        ANotificationManager.scheduleNotificationSecFromNow(600, "One", null, "game");
        ANotificationManager.scheduleNotificationSecFromNow(1200, "Two", null, "game");
        // Counting alarms before and after clearing shows what clearScheduledNotifications
        // removed.
        System.out.println("  alarms: " + alarms.getScheduledAlarms().size());
        ANotificationManager.clearScheduledNotifications();
        ANotificationManager.clearActiveNotifications();
        System.out.println("  alarms: " + alarms.getScheduledAlarms().size() + ", LOG: "
                + ANotificationManager.getSharedPreferences(context).getString("LOG", null));
        printNotifications();
        game.resume();
        ANotificationManager.onResume();
    }
}
