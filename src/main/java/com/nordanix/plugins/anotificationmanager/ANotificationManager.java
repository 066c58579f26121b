/*
 * Schedules local notifications through NotificationScheduler, records each one in a string in
 * private SharedPreferences, shows incoming notifications and forwards the Firebase token to a
 * registered callback. init must run first, because it stores the application context, the
 * callbacks and the scheduler in static fields that the scheduling, clearing, channel and enable
 * methods read, and it writes the debug and build-type preferences. Each scheduled entry is
 * appended to the LOG preference. The entry is removed when displayNotification shows or drops
 * that notification, or when clearScheduledNotifications cancels its alarm. displayNotification
 * reads preferences only through the context it is given, so the receiver and the messaging
 * service can call it when init has not run. It shows nothing while the foreground flag set by
 * onResume and cleared by onPause is true, and it shows at most one notification per 20-second
 * window.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;

public class ANotificationManager {

    /**
     * Name of the private preferences file that this class and NotificationReceiver share; both
     * read the ENABLED and DEBUG keys from it.
     */
    public static final String SHAREDPREF_NAME = "anm";
    public static final String SHAREDPREF_KEY_ENABLED = "ENABLED";
    public static final String SHAREDPREF_KEY_LOG     = "LOG";
    public static final String SHAREDPREF_KEY_BUILD_TYPE = "BUILD_TYPE";
    public static final String SHAREDPREF_KEY_DEFAULT_CHANNEL = "DEFAULTCHANNEL";
    public static final String SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND = "sources-ignore-in-foreground";

    /**
     * Channel id used for displayed notifications. Only the first CreateChannel call in this
     * process sets it; when it is null or empty, displayNotification falls back to the
     * DEFAULTCHANNEL preference.
     */
    public  static String defaultChannel;

    /**
     * Window after a shown notification during which displayNotification drops further ones,
     * measured in milliseconds on the monotonic clock.
     */
    private static final long IGNORE_NOTIFICATION_TIMEOUT_MS = 20000;

    public static final String SHAREDPREF_KEY_DEBUG = "DEBUG";
    public static final String NOTIFICATION_SOURCE_GAME = "game";
    public static final String NOTIFICATION_IMAGE_EXTENSION = ".image";

    /**
     * Set by init and read by the private getSharedPreferences, CreateChannel and
     * clearActiveNotifications, so init must run in this process before any of them are used.
     */
    private static Context sApplicationContext;
    private static Callbacks sCallbacks;
    private static NotificationScheduler sScheduler;

    /**
     * True while the app is visible: init and onResume set it, and onPause clears it. In a process
     * where init has not run, it keeps Java's default of false.
     */
    private static boolean sInForeground;
    /**
     * Monotonic milliseconds at which the last notification was shown; starts at 0.
     */
    private static long sLastNotificationTimestamp;
    private static boolean sDevelopmentBuild;

    /**
     * Both log overloads go through isLoggingEnabled, so nothing reaches logcat unless init
     * received developmentBuild true.
     */
    public static void log(String tag, String msg) {
        if (isLoggingEnabled()) {
            Log.d(tag, msg);
        }
    }

    public static void log(String tag, String msg, Exception e) {
        if (isLoggingEnabled()) {
            Log.w(tag, msg, e);
        }
    }

    private static void log(String msg) {
        log("ateam.anotificationmanager.ANotificationManager", msg);
    }

    private static void log(String msg, Exception e) {
        log("ateam.anotificationmanager.ANotificationManager", msg, e);
    }

    private static boolean isLoggingEnabled() {
        return sDevelopmentBuild;
    }

    /**
     * Implemented by the host to receive the FCM token, either from registerWithFcm or from
     * FCMMessagingService.onNewToken.
     */
    public interface Callbacks {
        public void onRegisteredWithFcm(String token);
    }

    public static void init(Context context, boolean developmentBuild, Callbacks callbacks) {
        log("init");

        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        log(String.format("ANDROID_ID: %s", android_id));

        sCallbacks = callbacks;
        sDevelopmentBuild = developmentBuild;
        sApplicationContext = context.getApplicationContext();
        // The scheduler keeps its own application context, so later scheduling does not depend on
        // the caller's context.
        sScheduler = new NotificationScheduler(context);

        sInForeground = true;

        // DEBUG is written only for development builds and is removed otherwise, so
        // NotificationReceiver's default of false applies to other builds.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if(sDevelopmentBuild)
            editor.putBoolean(SHAREDPREF_KEY_DEBUG, sDevelopmentBuild);
        else
            editor.remove(SHAREDPREF_KEY_DEBUG);

        editor.putString(SHAREDPREF_KEY_BUILD_TYPE, "google");
        editor.putString(SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND, "gpns");
        editor.apply();

        // Clear notifications still shown from earlier runs
        clearActiveNotifications();
    }

    /** Register for push notifications using Google Firebase */
    public static void registerWithFcm() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure the callback is not called, so the host gets no token until a
                        // later call succeeds or onNewToken fires.
                        if (!task.isSuccessful()) {
                            log("getInstanceId failed " + task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        log("GetInstanceId token " + token);

                        ANotificationManager.onRegisteredWithFcm(token);
                    }
                });
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean areNotificationsEnabled(Context context) {
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);

        log(String.format("areNotificationsenabled returns %s", compat.areNotificationsEnabled()));
        return compat.areNotificationsEnabled();
    }

    public static String getAbsolutePathForFileName(Context context, String filename) {
        File dir = context.getFilesDir();

        // Appends the .image extension and resolves the name inside the app's private files
        // directory, e.g. "promo" becomes filesDir/promo.image. Nothing is checked on disk.
        return new File(dir.getAbsolutePath(), filename + NOTIFICATION_IMAGE_EXTENSION ).getAbsolutePath();
    }

    public static void scheduleNotificationSecFromNow(int timeInSeconds, String message, String url, String source) {
        log(String.format("scheduleNotificationSecFromNow(%d, %s, %s, %s)", timeInSeconds, message, url, source));

        // The value is widened to long before multiplying, so large second counts do not overflow
        // int; e.g. 3,000,000 s gives 3,000,000,000 ms, which is beyond int's range.
        long when = System.currentTimeMillis() + ((long)timeInSeconds)*1000;
        scheduleNotificationMillisFromEpoch(when, message, url, source);
    }

    public static void scheduleNotificationMillisFromEpoch(long when, String message, String url, String source) {
        log(String.format("scheduleNotificationMillisFromEpoch(%d, %s, %s, %s)", when, message, url, source));

        // When notifications are disabled, the notification is neither scheduled nor logged.
        if (!isEnabled()) {
            return;
        }

        // The caller's source goes into the scheduler's channel argument. The intent's source
        // extra and the log entry always carry game, which is what clearScheduledNotifications()
        // matches.
        sScheduler.scheduleNotification(when, message, url, source, NOTIFICATION_SOURCE_GAME);

        // Add this notification entry to the log
        String logStr = getSharedPreferences().getString(SHAREDPREF_KEY_LOG, "");
        // Each entry has the form "when|message|url|source;", for example "5000|Hi|null|game;". A
        // null url is written as "null", and a ';' in the message or url as ',' so that it can't
        // split the entry. The leading when is later used to find and cancel the alarm.
        logStr += new StringBuilder().append(when).append("|")
                                     .append(String.valueOf(message).replace(";", ",")).append("|")
                                     .append(String.valueOf(url).replace(";", ",")).append("|")
                                     .append(NOTIFICATION_SOURCE_GAME).append(";")
                                     .toString();
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // string for the next read in this process.
        getSharedPreferences()
            .edit()
            .putString(SHAREDPREF_KEY_LOG, logStr )
            .apply();
    }

    public static void CreateChannel( String channelName, String channelId ) {
        // Notification channels exist only from Android O; on older versions only the
        // default-channel bookkeeping below runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            log(String.format("CreateChannel(%s, %s)", channelName, channelId));

            NotificationManager notificationManager = (NotificationManager) sApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The static keeps the first channel id, while the preference is overwritten on every
        // call. For example, after CreateChannel("A","a") and then CreateChannel("B","b"), the
        // static holds a and the preference holds b; the preference is read only when the static
        // is empty.
        if ( defaultChannel==null || defaultChannel.isEmpty()) defaultChannel = channelId;

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(SHAREDPREF_KEY_DEFAULT_CHANNEL, channelId);
        editor.apply();
    }

    /**
     * Removes every notification of this app that is currently shown; a failure is logged and
     * swallowed.
     */
    public static void clearActiveNotifications() {
        log("clearActiveNotifications()");
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(sApplicationContext);
            notificationManager.cancelAll();
        } catch (Exception e) {
            log("Failed to clear active notifications", e);
        }
    }

    public static void clearScheduledNotifications() {
        clearScheduledNotifications(NOTIFICATION_SOURCE_GAME);
    }

    /**
     * Cancels the alarm of each logged entry from fromSource, or of every entry while
     * notifications are disabled, and rewrites the log with the remaining entries.
     */
    public static void clearScheduledNotifications(String fromSource) {
        log(String.format("clearScheduledNotifications(%s)", fromSource));
        try {
            String fullLog = getSharedPreferences().getString(SHAREDPREF_KEY_LOG, null);
            if (fullLog != null) {
                String newLog = "";

                // split drops the trailing empty string after the last ';', so each element is one
                // entry. For example, "5000|Hi|null|game;" gives one entry with when 5000; it ends
                // with game, so its alarm is cancelled.
                String[] scheduledNotifications = fullLog.split(";");
                for (int i = 0; i < scheduledNotifications.length; i++) {
                    // An entry with no '|' makes substring throw. The catch below then logs it,
                    // and the log preference is not rewritten, even for alarms already cancelled
                    // in this loop.
                    long when = Long.parseLong(scheduledNotifications[i].substring(0,scheduledNotifications[i].indexOf("|")));

                    // Keep the scheduled notifications that are not from the clearing source, unless the plugin is disabled locally
                    if (!isEnabled() || scheduledNotifications[i].endsWith(fromSource))
                        sScheduler.cancelNotification(when);
                    else
                        newLog += scheduledNotifications[i] + ";";
                }

                SharedPreferences.Editor editor = getSharedPreferences().edit();
                // An emptied log removes the key, giving the null default that makes the next call
                // skip its work.
                if(newLog.equals("")) {
                    editor.remove(SHAREDPREF_KEY_LOG);
                } else {
                    editor.putString(SHAREDPREF_KEY_LOG,newLog);
                }
                editor.apply();
            }
        } catch (Exception e) {
            log("Failed to clear scheduled notifications", e);
        }
    }

    /**
     * Defaults to true, so notifications stay on until setEnabled(false) is stored;
     * NotificationReceiver reads the same key with the same default.
     */
    public static boolean isEnabled() {
        return getSharedPreferences().getBoolean(SHAREDPREF_KEY_ENABLED, true);
    }

    /**
     * Only stores the flag. Pending alarms stay set, but NotificationReceiver returns without
     * showing anything while the flag is false.
     */
    public static void setEnabled(boolean enabled) {
        log("setEnabled " + enabled);
        isEnabled();
        getSharedPreferences().edit().putBoolean(SHAREDPREF_KEY_ENABLED, enabled).apply();
    }

    private static SharedPreferences getSharedPreferences() {
        return sApplicationContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Display a notification on the notification bar, unless the app is in foreground
     * or another notification was shown shortly before.
     * @param context       Application context
     * @param notification  Notification timestamp, also used as its id
     * @param message       Notification message
     * @param source        Notification source
     */
    public static void displayNotification(Context context, long notification, String message, String source)
    {
        // get channel default
        String channelDefault = ANotificationManager.defaultChannel;
        // An empty static means CreateChannel has not run in this process, so the last id it
        // stored in the preference is used, or null if none was stored.
        if (channelDefault == null || channelDefault.isEmpty())
        {
            SharedPreferences prefs = context.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);

            channelDefault = prefs.getString(SHAREDPREF_KEY_DEFAULT_CHANNEL,null);
        }

        log("displayNotification(" + notification + ", "+message+", " + source + ", " + channelDefault + ")");

        SharedPreferences prefs = getSharedPreferences(context);

        // A dropped notification is not shown but still goes through the log cleanup below.
        if (sInForeground) {
            log(String.format("Ignoring '%s' notification, while app is in foreground", source ));
        }
        else {

            // nanoTime is monotonic, so changes to the wall clock do not move the window.
            long now = System.nanoTime() / 1000000;

            // Drops the notification if it arrives within 20000 ms after the last shown one. For
            // example, with the last shown at 100000 ms, now 115000 is dropped, while now 121000
            // is shown and becomes the new last. A now earlier than the stored value fails the
            // first test and is shown.
            if (now >= sLastNotificationTimestamp && now <= sLastNotificationTimestamp + IGNORE_NOTIFICATION_TIMEOUT_MS) {
                log(String.format("Ignoring notification because of a timeout: %.1fs/%.0fs", 0.001 * (now - sLastNotificationTimestamp), IGNORE_NOTIFICATION_TIMEOUT_MS * 0.001));
            } else {
                doDisplayNotification(context, notification, message, channelDefault);
                // The timestamp moves only when a notification is shown, so dropped notifications
                // do not extend the window.
                sLastNotificationTimestamp = now;
            }
        }
        // Remove it from the scheduled notification log if it exists
        String fullLog = prefs.getString(SHAREDPREF_KEY_LOG, null);
        if (fullLog != null) {
            String newLog = "";

            String[] scheduledNotifications = fullLog.split(";");
            for (int i = 0; i < scheduledNotifications.length; i++) {
                // Entries are matched by prefix against the id. For scheduled alarms, the id is
                // the time extra, which equals the entry's leading when.
                if (!scheduledNotifications[i].startsWith(String.valueOf(notification))) {
                    newLog += scheduledNotifications[i] + ";";
                }
            }

            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            if(newLog.equals("")) {
                editor.remove(SHAREDPREF_KEY_LOG);
            } else {
                editor.putString(SHAREDPREF_KEY_LOG, newLog);
            }
            editor.apply();
        }
    }

    /**
     * Builds the notification from resources looked up by name in the host package: drawable
     * notif_icon, mipmap appicon and string app_name. If a lookup fails, it is logged and the code
     * falls back to icon 0, no large icon or an empty title.
     */
    private static void doDisplayNotification(Context context, long notification, String message, String default_channel_id) {
        int smallIcon = 0;
        try {
            smallIcon = context.getResources().getIdentifier("notif_icon", "drawable", context.getPackageName());
        } catch (Exception e) {
            log("Error parsing smallIcon!", e);
        }

        Bitmap bIcon = null;
        try {
            bIcon = BitmapFactory.decodeResource(context.getResources(),
                    context.getResources().getIdentifier("appicon", "mipmap", context.getPackageName()));
        } catch (Exception e) {
            log("Error parsing LargeIcon!", e);
        }

        String app_name = "";
        try {
            app_name = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
        } catch (Exception e) {
            log("Error parsing app_name!", e);
        }

        // Tapping the notification opens the package's launch activity; every notification built
        // here shares request code 0.
        Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        NotificationCompat.Builder mBuilder = null;

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle.bigText(message);

        // DEFAULT_ALL adds the default sound, vibration and lights; auto-cancel removes the
        // notification when it is tapped; BigTextStyle lets long messages expand.
        mBuilder = new NotificationCompat.Builder(context, default_channel_id)
            .setSmallIcon(smallIcon)
            .setContentTitle(app_name)
            .setTicker(message)
            .setContentText(message)
            .setWhen(notification)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)
            .setStyle(notificationStyle)
            .setContentIntent(resultPendingIntent);

        if (bIcon != null) {
            mBuilder.setLargeIcon(bIcon);
        }

        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is the timestamp cut to its low 32 bits, so two notifications with equal low bits
        // replace each other.
        notifManager.notify((int) notification, mBuilder.build());
    }

    /**
     * The host calls onPause and onResume to drive the foreground check in displayNotification.
     */
    public static void onPause() {
        log("onPause()");
        sInForeground = false;
    }

    public static void onResume() {
        log("onResume()");
        sInForeground = true;
    }

    /**
     * sCallbacks is null until init, so a token that arrives earlier is dropped.
     */
    public static void onRegisteredWithFcm(String token) {
        if (sCallbacks != null) {
            sCallbacks.onRegisteredWithFcm(token);
        }
    }
}
