/*
 * Exercises the notification plug-in under Robolectric by driving its static API, its receiver and
 * its messaging service, then checking the shadow alarm and notification managers and the
 * plug-in's shared preferences. setUp gives every test a plug-in initialised with a
 * token-collecting callback and a created "general" channel. Scheduled notifications are checked
 * in two stages: first the alarm and its LOG entry right after scheduling, then the posted
 * notification and the emptied LOG once fireAll has run the alarms. Tests that expect a
 * notification to appear call onPause first; without that call nothing is shown.
 */
package com.nordanix.plugins.anotificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ANotificationManagerTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    /**
     * Collects every token the plug-in hands to the init callback, in arrival order. JUnit builds
     * a new test instance per test, so the list starts empty each time.
     */
    private final List<String> tokens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The plug-in's statics outlive a test in this sandbox: back to a fresh process.
        resetTimestamp();
        // Nulled before CreateChannel runs, so the default channel a test sees is the one created
        // below.
        ANotificationManager.defaultChannel = null;
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The tokens::add method reference is the callback that fcmTokenReachesCallbacks inspects.
        ANotificationManager.init(app, true, tokens::add);
        ANotificationManager.CreateChannel("General", "general");
    }

    /**
     * Writes 0 into the private static timestamp via reflection; setLong takes null because the
     * field is static. A notification shown shortly after another is dropped, so without this
     * reset an earlier test could suppress the next one.
     */
    private static void resetTimestamp() throws Exception {
        Field f = ANotificationManager.class.getDeclaredField("sLastNotificationTimestamp");
        f.setAccessible(true);
        f.setLong(null, 0);
    }

    private SharedPreferences prefs() {
        return ANotificationManager.getSharedPreferences(app);
    }

    /**
     * Fires only the alarms listed when it is called, then idles the main looper so work queued
     * during delivery runs before the assertions.
     */
    private void fireAll() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledAlarmShowsNotificationInBackground() {
        assertTrue(prefs().getBoolean("DEBUG", false));
        assertEquals("google", prefs().getString("BUILD_TYPE", null));
        assertEquals("general", prefs().getString("DEFAULTCHANNEL", null));
        assertEquals("General", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("general").getName().toString());

        // Switches the plug-in to background mode; otherwise the fired alarm would show nothing.
        ANotificationManager.onPause();
        // Schedules one hour (3,600,000 ms) ahead.
        long t = System.currentTimeMillis() + 3600000;
        ANotificationManager.scheduleNotificationMillisFromEpoch(t, "Come back!", null, "game");

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.getScheduledAlarms().get(0).getType());
        assertEquals(t, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        // Each scheduled notification appends time|message|third argument|source followed by ';',
        // and a null third argument is written as "null".
        assertEquals(t + "|Come back!|null|game;", prefs().getString("LOG", null));

        fireAll();

        // The notification id is the trigger time cast to int, which keeps only its low 32 bits,
        // so the lookup has to use the same cast.
        Notification n = notifications.getNotification((int) t);
        assertEquals("Wrestling", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Come back!", n.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals("general", n.getChannelId());
        assertEquals(app.getResources().getIdentifier("notif_icon", "drawable", app.getPackageName()),
                n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), tap.getComponent());
        // Firing removes the entry from LOG, leaving the key unset.
        assertNull(prefs().getString("LOG", null));

        ANotificationManager.clearActiveNotifications();
        assertEquals(0, notifications.size());
    }

    @Test
    public void inForegroundNothingShownButLogEmptied() {
        // No onPause here, so the plug-in is still in foreground mode.
        long t = System.currentTimeMillis() + 60000;
        ANotificationManager.scheduleNotificationMillisFromEpoch(t, "Come back!", null, "game");
        fireAll();
        assertEquals(0, notifications.size());
        assertNull(prefs().getString("LOG", null));
    }

    @Test
    public void secondNotificationWithinTwentySecondsDropped() {
        ANotificationManager.onPause();
        long t = System.currentTimeMillis() + 60000;
        ANotificationManager.scheduleNotificationMillisFromEpoch(t, "First", null, "game");
        // One second after the first, well inside the drop window.
        ANotificationManager.scheduleNotificationMillisFromEpoch(t + 1000, "Second", null, "game");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        alarms.fireAlarm(scheduled.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First", notifications.getNotification((int) t).extras.getString(Notification.EXTRA_TEXT));

        alarms.fireAlarm(scheduled.get(1));
        shadowOf(Looper.getMainLooper()).idle();
        // The second alarm posts nothing, yet the next line shows it still removed its LOG entry.
        assertNull(notifications.getNotification((int) (t + 1000)));
        assertNull(prefs().getString("LOG", null));
    }

    @Test
    public void disabledSchedulesAndShowsNothing() {
        // With notifications disabled, no alarm is set, no LOG entry is written, and even a direct
        // broadcast shows nothing.
        ANotificationManager.setEnabled(false);
        assertFalse(ANotificationManager.isEnabled());
        ANotificationManager.onPause();
        long t = System.currentTimeMillis() + 60000;
        ANotificationManager.scheduleNotificationMillisFromEpoch(t, "Come back!", null, "game");
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertNull(prefs().getString("LOG", null));

        // Delivers the display action straight to the receiver, bypassing AlarmManager, to check
        // the receiver's own enabled check.
        new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class)
                .setAction("com.nordanix.intent.action.DISPLAY_NOTIFICATION").putExtra("time", t).putExtra("message", "Hi"));
        assertEquals(0, notifications.size());
        ANotificationManager.setEnabled(true);
    }

    @Test
    public void clearScheduledBySource() {
        long t = System.currentTimeMillis() + 60000;
        ANotificationManager.scheduleNotificationSecFromNow(60, "First", null, "game");
        ANotificationManager.scheduleNotificationMillisFromEpoch(t + 5000, "Second; last", "http://x", "game");
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Both entries use source "game", so clearing "gpns" leaves them in place.
        ANotificationManager.clearScheduledNotifications("gpns");
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Two pieces despite the ';' in "Second; last" shows the stored entry does not keep that
        // semicolon as written.
        assertEquals(2, prefs().getString("LOG", "").split(";").length);

        // The no-argument form cancels every alarm and removes LOG.
        ANotificationManager.clearScheduledNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertNull(prefs().getString("LOG", null));
    }

    /**
     * Treats keyValues as alternating key and value, so ("message", "Hi") stores message=Hi. An
     * odd count throws ArrayIndexOutOfBoundsException when it reads past the end.
     */
    private static RemoteMessage message(long sentTime, String... keyValues) {
        Bundle b = new Bundle();
        b.putString("from", "gpns");
        b.putLong("google.sent_time", sentTime);
        for (int i = 0; i < keyValues.length; i += 2) {
            b.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(b);
    }

    @Test
    public void fcmMessageShown() throws Exception {
        // The service runs in a process where CreateChannel did not: the stored default channel.
        ANotificationManager.defaultChannel = null;
        ANotificationManager.onPause();
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();

        // The id comes from the sent time, and the text comes from the "message" key rather than
        // the notification body.
        service.onMessageReceived(message(1700000000000L, "message", "Hi", "gcm.notification.body", "Body"));
        Notification n = notifications.getNotification((int) 1700000000000L);
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("general", n.getChannelId());

        // The second message follows immediately and would be dropped without this reset.
        resetTimestamp();
        // A message carrying this origin value and no text gets the fixed support-team text.
        service.onMessageReceived(message(1700000100000L, "origin", "helpshift"));
        assertEquals("You have a new message from our support team!",
                notifications.getNotification((int) 1700000100000L).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void fcmTokenReachesCallbacks() {
        ANotificationManager.registerWithFcm();
        // The token arrives through the main looper, so nothing is delivered until it idles.
        assertTrue(tokens.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tokens.size());
        assertTrue(tokens.get(0).length() > 0);

        // onNewToken forwards through the same callback, so its token becomes the second entry.
        Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("tok-1");
        assertEquals("tok-1", tokens.get(1));
    }

    @Test
    public void filePathAndSystemSwitch() {
        // The path is the files directory plus "/", the name and ".image".
        assertEquals(app.getFilesDir() + "/promo.image", ANotificationManager.getAbsolutePathForFileName(app, "promo"));
        assertTrue(ANotificationManager.areNotificationsEnabled(app));
        // Turning off the shadow's system switch is enough to make the plug-in report
        // notifications as disabled.
        notifications.setNotificationsEnabled(false);
        assertFalse(ANotificationManager.areNotificationsEnabled(app));
    }
}
