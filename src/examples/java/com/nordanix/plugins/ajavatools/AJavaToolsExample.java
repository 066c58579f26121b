/*
 * Runs UnityAJavaTools under Robolectric the way Unity's C# side would. Before that, it sets up
 * the host's state: a properties file in the files directory, a two-entry zip registered as the
 * app's sourceDir, a local receiver for LOG_EVENT broadcasts, and a running UnityLauncherActivity.
 * Each later step calls one field of the tools object and, when the call posts work, drains the
 * main looper. Where a dialog appears, the step plays the user's part. Every result goes through
 * print, which also echoes the "Unity"-tagged log lines that are new since the previous print;
 * mUnitySeen carries that position from one print to the next. The integrity wait near the end is
 * measured from the constructor call, so moving that call shifts what the wait catches.
 */
package com.nordanix.plugins.ajavatools;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;

import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Unity's C# side of AJavaTools: once the game activity runs, it constructs UnityAJavaTools and
 * calls the methods of its fields. Prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AJavaToolsExample {
    /**
     * Index of the first "Unity"-tagged log entry not yet printed. It only grows, so it stays
     * correct only while ShadowLog keeps earlier entries in the same order.
     */
    private int mUnitySeen;

    @Test
    public void run() throws Exception {
        // The files, system services and application shadow checked below all come from this one
        // application object.
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the installer's downloaded properties, the installed package, the game activity.
        Files.write(new File(app.getFilesDir(), "properties-1.dat").toPath(),
                ("AUC_APK_MD5=00000000000000000000000000000000\nAUC_INTEGRITY_GAME_OBJECT=AJT\n"
                        + "AUC_INTEGRITY_CALLBACK=OnIntegrity\nGREETING=hello\n").getBytes(StandardCharsets.UTF_8));
        // A real zip whose two entries each hold their own name as bytes. listFilesInZip reads
        // this same file later, so that printout reflects exactly these entries.
        File apk = new File(app.getCacheDir(), "game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[] {"classes.dex", "assets/data.bin"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Pointing sourceDir at the zip makes it the installed package's file for anything that
        // reads this ApplicationInfo.
        app.getApplicationInfo().sourceDir = apk.getPath();
        // A thread-safe list, so the receiver can add and the test can print it without extra
        // locking.
        final List<String> logEvents = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Only LOG_EVENT broadcasts sent through LocalBroadcastManager arrive here. Each becomes
        // one string of st3, n and the data bundle, and an absent extra shows as "null" through
        // string concatenation.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logEvents.add(intent.getStringExtra("st3") + " " + intent.getStringExtra("n") + " "
                        + intent.getBundleExtra("data"));
            }
        }, new IntentFilter("com.nordanix.intent.action.LOG_EVENT"));
        // setup() takes the activity through create, start and resume. The permission answer later
        // is delivered to this instance's shadow.
        Activity game = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();

        // "AJT" is the same name written as AUC_INTEGRITY_GAME_OBJECT above and passed as the game
        // object to every callback below.
        UnityAJavaTools ajt = new UnityAJavaTools(false, "AJT");
        print("new UnityAJavaTools(false, \"AJT\")", "debugUtil=" + ajt.debugUtil.getClass().getSimpleName());

        // Set before printing, so the print shows 499 read back next to the run count and tutorial
        // flag.
        ajt.playerInfo.setLifetimeValue(499);
        print("playerInfo", "lifetimeValue=" + ajt.playerInfo.getLifetimeValue() + " runCount="
                + ajt.playerInfo.getRunCount() + " tutorialCompleted=" + ajt.playerInfo.isTutorialCompleted());
        print("gameInfo", ajt.gameInfo.getPackageName() + " " + ajt.gameInfo.getVersionName() + " ("
                + ajt.gameInfo.getVersionCode() + ") apk=" + ajt.gameInfo.getApkPath() + " obb="
                + ajt.gameInfo.getObbPath("main"));
        print("deviceInfo", ajt.deviceInfo.getScreenWidth() + "x" + ajt.deviceInfo.getScreenHeight());
        print("internet.getNetworkReachability()", ajt.internet.getNetworkReachability());

        ajt.internet.loadWebView("https://example.com/", "AJT", "OnWebPage");
        print("internet.loadWebView(...)", "started " + shadowOf(app).peekNextStartedActivity());
        WebViewPlugin web = ajt.internet.createWebView("AJT", "OnOverlayPage");
        web.loadUrl("https://example.com/overlay");
        web.setVisibility(true);
        print("internet.createWebView(...)", "overlay WebView added");

        ajt.ui.showToast("Hello from C#");
        ajt.ui.startIndeterminateProgress(17);
        // Runs whatever the toast and progress calls posted to the main looper, so the latest
        // toast text is read after they ran.
        idle();
        print("ui.showToast(...)", "toast: " + ShadowToast.getTextOfLatestToast());
        ajt.ui.stopIndeterminateProgress();

        ajt.ui.showAlert("AJT", "OnAlert", "Title", "Message", "OK", "Cancel", "");
        // click idles first so the alert is shown, presses the button, then idles again so the
        // button's handler runs before printing.
        click(DialogInterface.BUTTON_POSITIVE, "ui.showAlert(...), OK pressed");
        ajt.ui.showNotificationPrompt("AJT", "OnNotificationPrompt");
        click(DialogInterface.BUTTON_NEGATIVE, "ui.showNotificationPrompt(...), No pressed");
        ajt.ui.showCastChooserDialog("AJT", "OnCast", "Cast to", "No devices", new String[] {"TV", "Box"});
        idle();
        // Item 0 is the first device passed in, "TV".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        print("ui.showCastChooserDialog(...), TV chosen", "");
        ajt.ui.showCastControllerDialog("AJT", "OnCast", "TV", "Stop casting");
        idle();
        ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.volumeSlider)).setProgress(3);
        print("ui.showCastControllerDialog(...), slider to 3", "music volume "
                + ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        // At this point the latest dialog is the cast controller, so its negative button is the
        // one pressed.
        click(DialogInterface.BUTTON_NEGATIVE, "Stop casting pressed");
        print("ui.getString(\"exit_prompt_message\")", ajt.ui.getString("exit_prompt_message", new String[0]));

        print("util.launchGame(\"com.other.game\", url)", ajt.util.launchGame("com.other.game", "https://example.com/get"));
        // getNextStartedActivity consumes an intent from the started-activity queue, and later
        // calls read the ones after it.
        print("  started", shadowOf(app).getNextStartedActivity());
        ajt.util.copyToClipboard("promo-code");
        idle();
        print("util.copyToClipboard(...)", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText());
        ajt.util.shareText("Join me!", "");
        print("util.shareText(...)", "started " + shadowOf(app).getNextStartedActivity());
        // Lists the entries of the zip built at the start of run.
        print("util.listFilesInZip(apk)", ajt.util.listFilesInZip(apk.getPath()));
        print("util.getProperties()", Arrays.toString(ajt.util.getProperties()));
        // The static helper is applied to the inner util object, not to the wrapper.
        print("UnityAJTUtil.getPropertiesAsString(util.util)", UnityAJTUtil.getPropertiesAsString(ajt.util.util));
        print("util.isDataRestored()", ajt.util.isDataRestored());
        Robolectric.buildActivity(DeepLinkLauncher.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://promo?id=1"))).create();
        print("deep link mygame://promo?id=1 opened; util.consumeLaunchUriString()", ajt.util.consumeLaunchUriString());
        ajt.permissions.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        // Idling lets the request start its activity for result, which the next statement takes
        // from the game activity's shadow.
        idle();
        // The player denies; Android hands the answer to the game activity.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
        print("permissions.requestPermission(ACCESS_FINE_LOCATION), denied", "isPermissionGranted="
                + ajt.permissions.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION));
        print("DeviceQualitySetting.detectQualitySetting(Adreno 530)", DeviceQualitySetting.detectQualitySetting(
                "Qualcomm", "Adreno (TM) 530", 4, new Point(1920, 1080), 3));

        // The integrity check started with the constructor; its log events follow 10 s later.
        Thread.sleep(10500);
        // The local broadcast manager delivers through the main looper, so logEvents fills only
        // after this idle.
        idle();
        print("integrity LOG_EVENTs", logEvents);

        ajt.util.verifySignature();
        idle();
        print("util.verifySignature()", "toast: " + ShadowToast.getTextOfLatestToast() + ", game finishing="
                + game.isFinishing());
        // Whether an alarm is now scheduled is read from the alarm manager's shadow.
        ajt.util.relaunchGame(500);
        idle();
        print("util.relaunchGame(500)", "alarm set=" + (shadowOf((android.app.AlarmManager) app
                .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null));
    }

    /**
     * Runs every message already due on the main looper, on the calling thread.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int button, String what) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        print(what, "");
    }

    /** Prints the call's result, then what reached Unity since the last print. */
    private void print(String call, Object result) {
        System.out.println(call + " -> " + result);
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        // Prints only entries at or after mUnitySeen and leaves the index at the list size, so the
        // next call starts where this one stopped.
        for (; mUnitySeen < unity.size(); mUnitySeen++) {
            System.out.println("    UnitySendMessage " + unity.get(mUnitySeen).msg);
        }
    }
}
