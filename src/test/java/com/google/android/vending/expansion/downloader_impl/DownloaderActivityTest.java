/*
 * Robolectric tests start DownloaderActivity with the app's launcher intent and follow each path
 * the gate can take: straight to UnityLauncherActivity, OBB validation, an OBB download that fails
 * validation, the download screen's progress and cellular prompt, a refused storage permission,
 * and a forced upgrade served over HTTP. The inputs are properties-1.dat in the files directory,
 * files in the app's OBB directory, and a local HttpServer reached through a JVM-wide https
 * handler. The gate works on background threads, so await polls while draining the main looper.
 */
package com.google.android.vending.expansion.downloader_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The install gate as Android starts it: from the app's launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    private static final String OBB_NAME = "main.1.com.nordanix.wrestling.obb";
    /**
     * These properties declare a 1024-byte main OBB. The present-file test writes exactly 1024
     * bytes, so the size check passes; the missing-file path downloads it.
     */
    private static final String OBB_PROPERTIES =
            "OBB_ENABLED=true\nOBB_MAIN_FILENAME=" + OBB_NAME + "\nOBB_MAIN_FILESIZE=1024\n";

    private Application app;
    private File obbDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Android/obb/<package> under external storage, where the gate looks for OBB files and
        // deletes stray ones.
        obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.nordanix.wrestling");
        // The recorded request list is static, so it is emptied to keep one test's calls out of
        // the next.
        DownloaderServiceMarshaller.requests.clear();
    }

    @Test
    public void noPropertiesAndNoServer_startsTheGame() throws Exception {
        // No properties file is written here, so the gate finishes and starts the game.
        DownloaderActivity activity = launch(false);
        await(activity::isFinishing);
        assertEquals(UnityLauncherActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void obbPresentWithItsSize_isValidatedAndStartsTheGame() throws Exception {
        writeProperties(OBB_PROPERTIES);
        obbDir.mkdirs();
        // A file of the declared size lets validation complete without any download.
        Files.write(new File(obbDir, OBB_NAME).toPath(), new byte[1024]);
        DownloaderActivity activity = launch(false);
        await(activity::isFinishing);
        assertEquals(app.getString(string("text_validation_complete")), text(activity, "statusText"));
        assertEquals(UnityLauncherActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void obbMissing_downloadsThenFailsValidationAndCancelFinishes() throws Exception {
        DownloaderActivity activity = startMissingObbDownload();
        // The missing OBB starts GDownloaderService. Once validation has failed, the pause button
        // reads cancel, and clicking it finishes the gate.
        assertEquals(GDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Button pause = activity.findViewById(id("pauseButton"));
        assertEquals(app.getString(android.R.string.cancel), pause.getText().toString());
        assertFalse(activity.isFinishing());
        pause.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadScreen_showsProgressAndResumesOverCellular() throws Exception {
        DownloaderActivity activity = startMissingObbDownload();
        // Sent as the service would send it, state 4 brings back the dashboard with the pause
        // label.
        activity.onDownloadStateChanged(4);
        assertEquals(View.VISIBLE, activity.findViewById(id("downloaderDashboard")).getVisibility());
        assertEquals(app.getString(string("text_button_pause")), text(activity, "pauseButton"));

        // The values are 2048 total and 1024 done. The text reads 50%, and the bar shows the same
        // half as 4 of 8, so its units are coarser than bytes.
        activity.onDownloadProgress(new DownloadProgressInfo(2048, 1024, 60000, 1.5f));
        ProgressBar bar = activity.findViewById(id("progressBar"));
        assertFalse(bar.isIndeterminate());
        assertEquals(8, bar.getMax());
        assertEquals(4, bar.getProgress());
        assertEquals("50%", text(activity, "progressAsPercentage"));

        // State 9 hides the dashboard and shows the cellular approval panel in its place.
        activity.onDownloadStateChanged(9);
        assertEquals(View.GONE, activity.findViewById(id("downloaderDashboard")).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(id("approveCellular")).getVisibility());
        activity.findViewById(id("resumeOverCellular")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click's work is posted, so the looper runs first; the marshaller then holds client,
        // flags 1 and continue, in that order.
        assertEquals(Arrays.asList("client", "flags 1", "continue"), DownloaderServiceMarshaller.requests);
    }

    @Test
    public void downloadFailure_showsItsText() throws Exception {
        DownloaderActivity activity = startMissingObbDownload();
        // State 19 makes the status text visible with the failed message.
        activity.onDownloadStateChanged(19);
        assertTrue(activity.findViewById(id("statusText")).isShown());
        assertEquals(app.getString(string("state_failed")), text(activity, "statusText"));
    }

    @Test
    public void storagePermissionDenied_showsFailureAndOpensAppSettings() throws Exception {
        writeProperties("OBB_ENABLED=true\n");
        // With this extra set, OBB_ENABLED alone is enough for the gate to ask for both storage
        // permissions.
        DownloaderActivity activity = launch(true);
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(63817, request.requestCode);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(Arrays.asList(storage), Arrays.asList(request.requestedPermissions));

        // One denial out of the two permissions is enough to bring up the failure dialog.
        activity.onRequestPermissionsResult(63817, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(string("obb_permissions_request_failed_description")),
                shadowOf(dialog).getMessage().toString());
        shadowOf(activity).clearNextStartedActivities(); // the platform's permission prompt
        // The positive button opens the app's details screen in Settings through a package: URI,
        // then finishes the gate.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.nordanix.wrestling"), settings.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedUpgradeFromServer_showsItsMessageAndOpensTheStore() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for routing.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The gate fetches its properties and its upgrade list from these two paths. Each reply
        // carries a Last-Modified header, and serve answers HEAD as well as GET.
        serve(server, "/DynamicProperties/com.nordanix.wrestling-google-full/1/properties.dat",
                "Thu, 01 Jan 1970 00:00:01 GMT", "OBB_ENABLED=false\n");
        serve(server, "/ForcedUpgrade/com.nordanix.wrestling-google/upgrade.xml", "Thu, 01 Jan 1970 00:00:02 GMT",
                "<upgrade><obsolete versionCode=\"1\" frequency=\"force\""
                        + " url=\"market://details?id=com.nordanix.wrestling\" message=\"Update now\"/></upgrade>");
        server.start();
        try {
            routeServicesTo(server.getAddress().getPort());
            DownloaderActivity activity = launch(false);
            // ProgressDialog extends AlertDialog, so the wait skips the progress dialog shown
            // while the gate works and stops at the upgrade alert.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(string("upgrade_title")), shadowOf(dialog).getTitle().toString());
            assertEquals("Update now", shadowOf(dialog).getMessage().toString());
            assertEquals(app.getString(string("upgrade_button_exit")),
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

            SharedPreferences prefs = app.getSharedPreferences("aui", Context.MODE_PRIVATE);
            // The two Last-Modified headers are stored in milliseconds, as 1000 for the properties
            // and 2000 for the upgrade list.
            assertEquals(1000, prefs.getLong("last-properties-update", -1));
            assertEquals(2000, prefs.getLong("last-upgrade-server-check", -1));
            // The obsolete entry for versionCode 1 is cached as a flag, and its force frequency as
            // a string, under keys ending in that code.
            assertTrue(prefs.getBoolean("cached-ver-1", false));
            assertEquals("force", prefs.getString("cached-nag-1", null));
            // The downloaded properties replace the local properties-1.dat exactly.
            assertEquals("OBB_ENABLED=false\n",
                    new String(Files.readAllBytes(new File(app.getFilesDir(), "properties-1.dat").toPath())));

            // The positive button opens the entry's url with ACTION_VIEW and finishes the gate.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(Uri.parse("market://details?id=com.nordanix.wrestling"), store.getData());
            assertTrue(activity.isFinishing());
        } finally {
            // Stopped without delay even when an assert fails, so the port is freed.
            server.stop(0);
        }
    }

    /** OBB enabled, its file missing and a stale one beside it: the gate downloads, then validates. */
    private DownloaderActivity startMissingObbDownload() throws Exception {
        writeProperties(OBB_PROPERTIES);
        obbDir.mkdirs();
        File stale = new File(obbDir, "old.obb");
        Files.write(stale.toPath(), new byte[1]);
        DownloaderActivity activity = launch(false);
        String failed = app.getString(string("text_validation_failed"));
        await(() -> activity.findViewById(id("statusText")) != null && failed.equals(text(activity, "statusText")));
        // A .obb file other than the declared one is gone by the time validation has failed.
        assertFalse(stale.exists());
        return activity;
    }

    private DownloaderActivity launch(boolean requireStoragePermission) {
        // This is the launcher intent Android would send, so any extra added here reaches
        // DownloaderActivity through getIntent.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(intent);
        if (requireStoragePermission) {
            intent.putExtra("REQUIRE_STORAGE_PERMISSION_FOR_OBB", true);
        }
        // setup runs create, start, postCreate, resume and visible, so the gate begins its work at
        // once.
        return Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get();
    }

    /** The gate's steps run on worker threads and hand back to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, about 10 s in all. Each pass runs the main looper,
        // so results posted from the gate's threads are applied; if the condition never holds, the
        // final assert fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void writeProperties(String text) throws IOException {
        // Replaces the file the gate reads its OBB and upgrade settings from.
        Files.write(new File(app.getFilesDir(), "properties-1.dat").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String text(DownloaderActivity activity, String name) {
        return ((TextView) activity.findViewById(id(name))).getText().toString();
    }

    private int id(String name) {
        // Resources are looked up by name at run time; getIdentifier returns 0 for an unknown
        // name.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private int string(String name) {
        return app.getResources().getIdentifier(name, "string", app.getPackageName());
    }

    private static void serve(HttpServer server, String path, String lastModified, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A HEAD request gets the headers only, since length -1 tells HttpServer that no body
            // follows; GET gets the body with its exact byte length.
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.getResponseHeaders().set("Last-Modified", lastModified);
            exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
    }

    /**
     * Sends the gate's fixed host https://services.example to a local server (plain HTTP) on the given port. The
     * URL hook can be set once per JVM; other https hosts keep the JDK's handler.
     */
    static void routeServicesTo(int port) throws IOException {
        // The port is stored before the early return and read at every connection, so each call's
        // port takes effect even though the factory is installed just the first time.
        System.setProperty("test.services.port", String.valueOf(port));
        if (System.getProperty("test.services.routed") != null) {
            return;
        }
        // This URL is created before the factory exists, so it keeps the JDK's own https handler.
        // new URL(jdkHttps, spec) reuses that handler when the spec is also https, which is how
        // other hosts bypass the redirect.
        final URL jdkHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!"services.example".equals(u.getHost())) {
                    return new URL(jdkHttps, u.toExternalForm()).openConnection();
                }
                return new URL("http", "127.0.0.1", Integer.getInteger("test.services.port"), u.getFile())
                        .openConnection();
            }
        });
        // Marks the factory as installed for later calls in this JVM.
        System.setProperty("test.services.routed", "true");
    }
}
