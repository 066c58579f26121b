/*
 * Robolectric tests call the plug-in as Unity's C# side would. Each test writes the properties
 * file, constructs UnityAJavaTools while the launcher activity from setUp is current, then calls
 * methods on the helper objects held in its fields. Results are read back from the shadows:
 * messages to Unity as log lines under the "Unity" tag, started activities, dialogs, toasts,
 * broadcasts, alarms and shared prefs. RxJava's scheduler hooks are set before each test and reset
 * after it, so background work runs inline and timed work waits for the test's clock.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.nordanix.plugins.ajavatools.permissions.Permissions;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.schedulers.TestScheduler;

/** The plug-in as Unity's C# side uses it: constructed on the game activity, then its fields' methods. */
@RunWith(RobolectricTestRunner.class)
public class UnityAJavaToolsTest {
    private static final String ZEROS = "00000000000000000000000000000000";

    /**
     * Installed as RxJava's computation scheduler in setUp. Anything scheduled on it waits until a
     * test calls advanceTimeBy, which is how the ten-second log delay is checked.
     */
    private final TestScheduler mComputation = new TestScheduler();
    private Application mApp;
    private Activity mActivity;

    @Before
    public void setUp() {
        // The integrity check runs at once; its LOG_EVENTs wait on a clock the test drives.
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        RxJavaHooks.setOnComputationScheduler(s -> mComputation);
        mApp = RuntimeEnvironment.getApplication();
        // Later tests look for the plug-in's views and dialogs, and for finish(), on this
        // activity, so it is built and resumed before any UnityAJavaTools exists.
        mActivity = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // RxJavaHooks is static, so without a reset the immediate and test schedulers would carry
        // into tests that run later in the same JVM.
        RxJavaHooks.reset();
    }

    /**
     * The file is written before construction because the constructor already uses it. The
     * integrity report goes out during start, and deleting the file before creating an instance
     * empties getProperties. false selects DebugUtilStub, and "AJT" is the object named in
     * permission results such as AJT.OnRequestPermissionResult.
     */
    private UnityAJavaTools start(String properties) throws IOException {
        Files.write(new File(mApp.getFilesDir(), "properties-1.dat").toPath(),
                properties.getBytes(StandardCharsets.ISO_8859_1));
        return new UnityAJavaTools(false, "AJT");
    }

    /**
     * Returns, oldest first, the messages logged under the "Unity" tag. The asserts read each one
     * as GameObject.Method(argument), so an empty argument shows as empty parentheses.
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The plug-in posts its UI work to the main looper; idle runs everything queued there before
     * the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each file entry's data is its own name in UTF-8, so the integrity test can compute a.txt's
     * CRC from the name alone. Names ending in / are written as directory entries with no data.
     */
    private File zip(String name, String... entries) throws IOException {
        File file = new File(mApp.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * The digest is rendered in lower-case hex, two digits per byte, the form the integrity report
     * uses.
     */
    private static String md5(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * A depth-first walk that includes the root itself and every descendant of the given type.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void constructorPicksTheDebugUtilAndNeedsTheCurrentActivity() throws Exception {
        // The boolean chooses the debug helper: DebugUtilStub for false, AJTDebugUtil for true.
        // With UnityPlayer.currentActivity cleared, the constructor throws NullPointerException,
        // so an activity must be current before the plug-in is built.
        assertTrue(start("").debugUtil instanceof DebugUtilStub);
        assertTrue(new UnityAJavaTools(true, "AJT").debugUtil instanceof AJTDebugUtil);

        UnityPlayer.currentActivity = null;
        try {
            new UnityAJavaTools(false, "AJT");
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void playerInfoReadsAndWritesTheSharedPrefs() throws Exception {
        // These prefs are written to glushared before the plug-in starts, each key in the form the
        // read test needs: a string, a long, and an unparsable value.
        mApp.getSharedPreferences("glushared", Context.MODE_PRIVATE).edit()
                .putString("run-count", "7").putLong("run-count-1", 3L).putString("install-timestamp", "x").commit();
        PlayerInfo info = start("").playerInfo;

        // The setter writes to glushared as the long lifetime-value-cents, so anything else
        // reading those prefs sees it.
        info.setLifetimeValue(499);
        info.setTutorialCompleted(true);
        assertEquals(499, info.getLifetimeValue());
        assertEquals(499L, mApp.getSharedPreferences("glushared", Context.MODE_PRIVATE).getLong("lifetime-value-cents", 0));
        assertTrue(info.isTutorialCompleted());
        // Stored as a string or a long; unparsable or absent gives the default.
        assertEquals(7, info.getRunCount());
        assertEquals(3, info.getRunCountThisVersion());
        // The unparsable "x" falls back to 0.
        assertEquals(0L, info.getInstallTimestamp());
        assertEquals(-1L, info.getPropertyLong("none", -1L));
        assertEquals("7", info.getPropertyString("run-count", "d"));
        assertEquals("d", info.getPropertyString("none", "d"));
    }

    @Test
    public void gameInfoGivesVersionPathsAndTheConfiguredObb() throws Exception {
        // getObbPath returns null while the configured file is absent from the app's OBB directory
        // under external storage. Once game.obb exists, it is returned even when "patch" is asked
        // for, because OBB_MAIN_FILENAME is the only file configured.
        AJTGameInfo info = start("OBB_MAIN_FILENAME=game.obb").gameInfo;
        assertEquals("com.nordanix.wrestling", info.getPackageName());
        assertEquals(1, info.getVersionCode());
        assertEquals("1.0", info.getVersionName());
        assertEquals(mApp.getFilesDir().getPath(), info.getFilesPath());
        assertEquals(mApp.getExternalFilesDir(null).getPath(), info.getExternalFilesPath());
        assertNull(info.getObbPath("main"));

        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.nordanix.wrestling/game.obb");
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        assertEquals(obb.getAbsolutePath(), info.getObbPath("patch"));
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-hdpi")
    public void deviceInfoGivesTheScreenSize() throws Exception {
        UnityAJavaTools tools = start("");
        assertEquals(600, tools.deviceInfo.getScreenWidth());
        assertEquals(1050, tools.deviceInfo.getScreenHeight());
    }

    @Test
    public void networkReachabilityFollowsTheActiveNetwork() throws Exception {
        // Reachability follows the type of the active network: Wi-Fi gives 2, another connected
        // type such as Bluetooth gives 3, and no active network gives 0.
        UnityAJavaTools tools = start("");
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, tools.internet.getNetworkReachability());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(3, tools.internet.getNetworkReachability());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, tools.internet.getNetworkReachability());
    }

    @Test
    public void loadWebViewShowsThePageInWebActivityAndReportsFinishedPages() throws Exception {
        // loadWebView starts WebActivity with the URL as intent data and an id extra. That id keys
        // the callback stored in the static WebActivity.sCallbacks map, so the callback lives
        // outside any one activity instance.
        start("").internet.loadWebView("https://example.com/", "Web", "OnWeb");
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.parse("https://example.com/"), intent.getData());
        String id = intent.getStringExtra("id");
        assertTrue(WebActivity.sCallbacks.containsKey(id));

        // A rotation recreates the activity; the page still reports to Unity.
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, intent).setup().recreate();
        WebView webView = find(web.get().getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/");
        assertEquals(List.of("Web.OnWeb(https://example.com/)"), unityMessages());
        web.destroy();
        assertFalse(WebActivity.sCallbacks.containsKey(id));
    }

    @Test
    public void createWebViewAddsAHiddenWebViewThatReportsToUnity() throws Exception {
        WebViewPlugin plugin = start("").internet.createWebView("Web", "OnPage");
        // The WebView is added on the main thread, so the looper runs before the search; the view
        // starts out hidden.
        idle();
        WebView webView = find(mActivity.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals(View.GONE, webView.getVisibility());
        // Both calls are posted. After idle, the script appears as a javascript: URL load and the
        // view is visible.
        plugin.evaluateJS("f()");
        plugin.setVisibility(true);
        idle();
        assertEquals("javascript:f()", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "u");
        assertEquals(List.of("Web.OnPage(u)"), unityMessages());
        // destroy detaches the WebView, so no WebView is left anywhere in the window.
        plugin.destroy();
        idle();
        assertTrue(find(mActivity.getWindow().getDecorView(), WebView.class).isEmpty());
    }

    @Test
    public void toastAndOneProgressOverlay() throws Exception {
        UnityAJTUI ui = start("").ui;
        ui.showToast("hi");
        // A second start while one overlay is up adds nothing, so a single stop removes every
        // progress bar.
        ui.startIndeterminateProgress(17);
        ui.startIndeterminateProgress(17);
        idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        List<ProgressBar> bars = find(mActivity.getWindow().getDecorView(), ProgressBar.class);
        assertEquals(1, bars.size());
        assertEquals(320, ((View) bars.get(0).getParent()).getLayoutParams().width);
        ui.stopIndeterminateProgress();
        idle();
        assertTrue(find(mActivity.getWindow().getDecorView(), ProgressBar.class).isEmpty());
    }

    @Test
    public void alertsReportTheirButtonAndTheExitPromptExits() throws Exception {
        UnityAJTUI ui = start("").ui;
        // An empty third button label hides the neutral button. Buttons report DialogInterface's
        // constants, BUTTON_POSITIVE -1 and BUTTON_NEGATIVE -2, which is why the messages end in
        // (-1) and (-2).
        ui.showAlert("D", "OnA", "T", "M", "OK", "No", "");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(alert).getTitle());
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Cancelling counts as the negative button.
        ui.showNotificationPrompt("D", "OnN");
        idle();
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notifications", shadowOf(alert).getTitle());
        alert.cancel();
        idle();
        ui.showExitPrompt("D", "OnE");
        idle();
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit?", shadowOf(alert).getMessage());
        // The negative answer reports -2 and keeps the game running. The positive answer finishes
        // the activity and, as the final message list shows, sends nothing to Unity.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(mActivity.isFinishing());
        ui.showExitPrompt("D", "OnE");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mActivity.isFinishing());
        assertEquals(List.of("D.OnA(-1)", "D.OnN(-2)", "D.OnE(-2)"), unityMessages());
    }

    @Test
    public void castDialogsReportTheDeviceAndSetTheVolume() throws Exception {
        UnityAJTUI ui = start("").ui;
        // clickOnItem(1) picks the second name and reports C.OnCast(Box). With no devices, the
        // dialog shows the fourth argument as its message instead of a list.
        ui.showCastChooserDialog("C", "OnCast", "Pick", "none", new String[] {"TV", "Box"});
        idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pick", shadowOf(chooser).getTitle());
        shadowOf(chooser).clickOnItem(1);
        idle();
        ui.showCastChooserDialog("C", "OnCast", "Pick", "none", new String[0]);
        idle();
        assertEquals("none", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The volume slider sets STREAM_MUSIC directly, so progress 3 makes the volume 3. The Stop
        // button carries the last argument as its label and reports an empty device name;
        // afterwards the volume is back at 5, its level before the dialog opened.
        ui.showCastControllerDialog("C", "OnCast", "TV", "Stop");
        idle();
        AlertDialog controller = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) controller.findViewById(R.id.volumeSlider)).setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Button stop = controller.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Stop", stop.getText().toString());
        stop.performClick();
        idle();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(List.of("C.OnCast(Box)", "C.OnCast()"), unityMessages());
    }

    @Test
    public void stringsAreLookedUpByName() throws Exception {
        UnityAJTUI ui = start("").ui;
        // Strings are found by resource name. An unknown string gives null, and an unknown array
        // gives an empty array even though a non-empty array was passed as the second argument.
        assertEquals("Exit", ui.getString("exit_prompt_title", new String[0]));
        assertNull(ui.getString("no_such_string", new String[0]));
        assertArrayEquals(new String[0], ui.getStringArray("no_such_array", new String[] {"a"}));
    }

    @Test
    public void integrityReportGoesToUnityAndLogEventsFollowTenSecondsLater() throws Exception {
        File apk = zip("game.apk", "a.txt", "b.txt");
        // Pointing sourceDir at the test zip makes it the APK that the integrity check hashes and
        // walks.
        mApp.getApplicationInfo().sourceDir = apk.getPath();
        CRC32 crc = new CRC32();
        crc.update("a.txt".getBytes(StandardCharsets.UTF_8));
        // Eight lower-case hex digits, the CRC form the config and the report use.
        String crcA = String.format("%08x", crc.getValue());
        List<Intent> events = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(mApp).registerReceiver(receiver,
                new IntentFilter("com.nordanix.intent.action.LOG_EVENT"));
        try {
            // The config gives the expected APK MD5, name;crc pairs joined by |, and the game
            // object and method for the report. a.txt is given its real CRC and b.txt another
            // value, so only b.txt is counted as changed.
            start("AUC_APK_MD5=" + ZEROS + "\nAUC_APK_ENTRIES_CRCS=a.txt;" + crcA + "|b.txt;deadbeef\n"
                    + "AUC_INTEGRITY_GAME_OBJECT=Integ\nAUC_INTEGRITY_CALLBACK=OnInteg\n");
            String md5 = md5(apk);
            String message = unityMessages().get(0);
            assertTrue(message, message.startsWith("Integ.OnInteg("));
            // "Integ.OnInteg(" is 14 characters, so substring(14, length - 1) strips it and the
            // closing parenthesis, leaving the JSON report.
            JSONObject report = new JSONObject(message.substring(14, message.length() - 1));
            // Each report entry is an [expected, actual] pair; an entry inside the APK is keyed
            // APK!name.
            assertEquals("[\"" + ZEROS + "\",\"" + md5 + "\"]", report.getJSONObject("md5").getJSONArray("APK").toString());
            JSONObject crcs = report.getJSONObject("crc");
            assertEquals("[\"" + crcA + "\",\"" + crcA + "\"]", crcs.getJSONArray("APK!a.txt").toString());
            // For b.txt only the first element, the configured CRC, is checked.
            assertEquals("deadbeef", crcs.getJSONArray("APK!b.txt").getString(0));
            assertFalse(report.has("errors"));

            // The two LOG_EVENT broadcasts are delayed on the computation scheduler. After 9 s
            // none has arrived; after 10 s both have, the CHECK event first and then CORRUPTED.
            mComputation.advanceTimeBy(9, TimeUnit.SECONDS);
            idle();
            assertTrue(events.isEmpty());
            mComputation.advanceTimeBy(1, TimeUnit.SECONDS);
            idle();
            assertEquals(2, events.size());
            assertEquals("CHECK", events.get(0).getStringExtra("st3"));
            assertEquals("INTEGRITY", events.get(0).getStringExtra("st2"));
            assertEquals(md5, events.get(0).getBundleExtra("data").getString("md5-apk"));
            Intent corrupted = events.get(1);
            assertEquals("CORRUPTED", corrupted.getStringExtra("st3"));
            assertEquals("apk", corrupted.getStringExtra("n"));
            assertEquals(ZEROS, corrupted.getBundleExtra("data").getString("md5-expected"));
            assertEquals(md5, corrupted.getBundleExtra("data").getString("md5-actual"));
            assertTrue(corrupted.getBundleExtra("data").containsKey("crc/b.txt"));
            assertFalse(corrupted.getBundleExtra("data").containsKey("crc/a.txt"));

            // An unreadable APK is reported as an error and a FAILED event.
            events.clear();
            // Clearing the log makes the second report the first Unity message again.
            ShadowLog.clear();
            // An unreadable APK gives an errors array holding the wrapped FileNotFoundException.
            // The events become CHECK then FAILED, with the exception's simple class name as n,
            // after the same ten-second delay.
            mApp.getApplicationInfo().sourceDir = new File(mApp.getCacheDir(), "missing.apk").getPath();
            start("AUC_INTEGRITY_GAME_OBJECT=Integ\nAUC_INTEGRITY_CALLBACK=OnInteg\n");
            assertTrue(unityMessages().get(0).startsWith(
                    "Integ.OnInteg({\"errors\":[\"java.lang.RuntimeException: java.io.FileNotFoundException: "));
            mComputation.advanceTimeBy(10, TimeUnit.SECONDS);
            idle();
            assertEquals("CHECK", events.get(0).getStringExtra("st3"));
            assertEquals("FAILED", events.get(1).getStringExtra("st3"));
            assertEquals("RuntimeException", events.get(1).getStringExtra("n"));
        } finally {
            // The receiver sits on the app-wide LocalBroadcastManager, so it is removed even when
            // an assert fails.
            LocalBroadcastManager.getInstance(mApp).unregisterReceiver(receiver);
        }
    }

    @Test
    public void utilLaunchesSharesCopiesBroadcastsAndListsZips() throws Exception {
        UnityAJTUtil util = start("").util;
        // com.other is never installed, so launchGame returns false and opens its second argument
        // with ACTION_VIEW instead.
        assertFalse(util.launchGame("com.other", "https://x"));
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://x"), view.getData());

        util.copyToClipboard("copied");
        util.sendBroadcast("com.example.SCAN", "external/pic.png");
        util.shareText("hello", "com.chat");
        util.shareLocalImage("/sdcard/a.png", "look", "");
        idle();
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        assertEquals(Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/pic.png"),
                broadcasts.get(broadcasts.size() - 1).getData());
        // A null path sends the broadcast with no data.
        util.sendBroadcast("com.example.PING", null);
        idle();
        Intent ping = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.example.PING", ping.getAction());
        assertNull(ping.getData());
        // The latest started activity comes first.
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT, and the image travels as a file
        // URI in EXTRA_STREAM.
        Intent image = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File("/sdcard/a.png")), image.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent text = shadowOf(mApp).getNextStartedActivity();
        // The text share is aimed straight at the given package rather than through a chooser.
        assertEquals("com.chat", text.getPackage());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));

        // Directory entries such as b/ are left out, and the file names are joined with colons.
        assertEquals("a.txt:b/c.txt", util.listFilesInZip(zip("list.zip", "a.txt", "b/", "b/c.txt").getPath()));
        try {
            // A missing zip surfaces as a RuntimeException whose cause is the IOException.
            util.listFilesInZip("/no/such.zip");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }

        long before = System.currentTimeMillis();
        // relaunchGame(500) sets an alarm 500 ms after the call and finishes the activity. The
        // check brackets the trigger time between before + 500 and now + 500, because the exact
        // moment of the call is not known.
        util.relaunchGame(500);
        idle();
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        long at = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(at >= before + 500 && at <= System.currentTimeMillis() + 500);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void propertiesComeFromTheDownloadedConfig() throws Exception {
        UnityAJTUtil util = start("A=1").util;
        // getProperties flattens the file to key, value, key, value, so A=1 gives {"A", "1"}.
        // getPropertiesAsString gives the same pairs as a JSON object with string values.
        assertArrayEquals(new String[] {"A", "1"}, util.getProperties());
        assertEquals("{\"A\":\"1\"}", UnityAJTUtil.getPropertiesAsString(util.util));
        assertEquals("1", util.util.getProperty("A", "d"));
        assertEquals("d", util.util.getProperty("B", "d"));

        // Without the file, a new instance simply has no properties.
        new File(mApp.getFilesDir(), "properties-1.dat").delete();
        assertEquals(0, new UnityAJavaTools(false, "AJT").util.getProperties().length);
    }

    @Test
    public void restoredFlagIsReadOnce() throws Exception {
        UnityAJTUtil util = start("").util;
        assertFalse(util.isDataRestored());
        // The flag is read when asked, not at construction. Set after start, it reads true once,
        // and that read clears it, so the next call gives false.
        mApp.getSharedPreferences("ajt", Context.MODE_PRIVATE).edit().putBoolean("restored", true).commit();
        assertTrue(util.isDataRestored());
        assertFalse(util.isDataRestored());
    }

    @Test
    public void signatureCheckFailsOnAForeignSignatureAndExits() throws Exception {
        PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
        // The package now carries a single signature built from the bytes 1, 2, 3; verifySignature
        // rejects it with a toast and finishes the game.
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(mApp.getPackageManager()).installPackage(info);
        start("").util.verifySignature();
        idle();
        assertEquals("Invalid app signature", ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void deepLinkIsStoredOnceAndStartsTheGame() throws Exception {
        UnityAJTUtil util = start("").util;
        // Creating DeepLinkLauncher with a VIEW intent stores its URI, starts DownloaderActivity
        // by class name and finishes at once. The stored URI reaches the plug-in through
        // consumeLaunchUriString.
        DeepLinkLauncher launcher = Robolectric.buildActivity(DeepLinkLauncher.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://promo?id=1"))).create().get();
        assertTrue(launcher.isFinishing());
        assertEquals("com.google.android.vending.expansion.downloader_impl.DownloaderActivity",
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertEquals("mygame://promo?id=1", util.consumeLaunchUriString());
        // Consuming clears the value: the second call returns an empty string, not null.
        assertEquals("", util.consumeLaunchUriString());
    }

    @Test
    public void debugUtilLogsSignaturesAndCopiesTheAppDataOutAndBack() throws Exception {
        PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(mApp.getPackageManager()).installPackage(info);
        UnityAJavaTools tools = new UnityAJavaTools(true, "AJT");
        // Debug lines under this tag are recorded only once the tag is made loggable.
        ShadowLog.setLoggable("AJTDebugUtil", Log.DEBUG);
        tools.debugUtil.listAllSignatures();
        // Each line pairs the package name with Signature.hashCode().
        assertEquals("Signature: com.nordanix.wrestling -> " + info.signatures[0].hashCode(),
                ShadowLog.getLogsForTag("AJTDebugUtil").get(0).msg);

        File file = new File(mApp.getFilesDir(), "a.txt");
        Files.write(file.toPath(), "saved".getBytes(StandardCharsets.UTF_8));
        // pullInternalData copies the files directory out to internal/files beside the external
        // files directory. pushInternalData copies that tree back over it, so an edit to the copy
        // reaches the app.
        tools.debugUtil.pullInternalData();
        File copy = new File(mApp.getExternalFilesDir(null), "../internal/files/a.txt");
        assertEquals("saved", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        Files.write(copy.toPath(), "edited".getBytes(StandardCharsets.UTF_8));
        tools.debugUtil.pushInternalData();
        assertEquals("edited", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void qualityTierFromTheGpu() {
        // The arguments are the GPU vendor, the renderer, two integers and the screen size. A
        // known Adreno renderer gives tier 6 as a real match; an unknown vendor and renderer also
        // give tier 6, but marked isFallback.
        DeviceQualitySetting.Quality adreno = DeviceQualitySetting.detectQualitySetting(
                "Qualcomm", "Adreno (TM) 530", 4, new Point(1920, 1080), 3);
        assertEquals(6, adreno.tier);
        assertFalse(adreno.isFallback);
        assertEquals("Quality[tier: 6, isFallback: true]", DeviceQualitySetting.detectQualitySetting(
                "X", "Foo", 4, new Point(1920, 1080), 3).toString());
        try {
            DeviceQualitySetting.detectQualitySetting(null, "Foo", 4, new Point(), 3);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("gpuVendor can't be null", expected.getMessage());
        }
    }

    /** The answer of Android's permission screen to the activity's open request. */
    private void answerPermissionRequest(String permission, int answer) {
        // The request shows up as an activity started for result. Replying RESULT_OK with the
        // platform's EXTRA_REQUEST_PERMISSIONS_NAMES and EXTRA_REQUEST_PERMISSIONS_RESULTS extras
        // is how the permission screen's answer reaches the activity.
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {answer}));
    }

    @Test
    public void permissionRequestsReportAndroidsAnswerToUnity() throws Exception {
        Permissions permissions = start("").permissions;
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        // This sequence produces the four messages. The repeated request gets the immediate empty
        // answer and is reported denied. The first request is then answered denied, and the third
        // is granted once the shadow holds the permission. The fourth is reported granted without
        // opening the screen, as the null check for a started activity shows.
        permissions.requestPermission(location);
        // Android answers a request made while another is open at once, with empty arrays.
        permissions.requestPermission(location);
        idle();
        // The two overlapping requests opened only one screen, and it named just the location
        // permission.
        assertEquals(List.of(location), List.of(shadowOf(mActivity).getLastRequestedPermission().requestedPermissions));
        answerPermissionRequest(location, PackageManager.PERMISSION_DENIED);
        permissions.requestPermission(location);
        idle();
        // Granting in the shadow first makes the platform's state agree with the granted answer
        // that follows.
        shadowOf(mApp).grantPermissions(location);
        answerPermissionRequest(location, PackageManager.PERMISSION_GRANTED);
        assertTrue(permissions.isPermissionGranted(location));
        // Once granted it is reported without asking again.
        permissions.requestPermission(location);
        idle();
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
        String denied = "AJT.OnRequestPermissionResult(" + location + "|false)";
        String granted = "AJT.OnRequestPermissionResult(" + location + "|true)";
        assertEquals(List.of(denied, denied, granted, granted), unityMessages());
    }
}
