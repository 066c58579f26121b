/*
 * Tests the detection helpers under Robolectric. setUp clears Detect's three static flags and
 * signs the app's own package. install() registers a fake package whose APK holds a text
 * classes.dex, a fixed signature and requested permissions. scan() runs AsynchronousCheck and
 * drains the main looper before reading wasDetectedOrFailed. A last test checks that
 * AndroidDeviceInfo returns Build values.
 */
package com.nordanix.sports.guardian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.nordanix.DeviceInfo.AndroidDeviceInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DetectTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private PackageManager pm;

    @Before
    public void setUp() {
        // The flags are static and outlive a test, so each is reset.
        Detect.detected = false;
        Detect.fail = false;
        Detect.emulatorDetected = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pm = activity.getPackageManager();
        // On a device every package is signed; Robolectric leaves the app's own package unsigned.
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
    }

    private void install(String name, String dex, String... permissions) throws Exception {
        File apk = tmp.newFile(name + ".apk");
        // The dex text is written as ASCII into a zip entry named classes.dex; sourceDir points at
        // this file so a scan can read it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex.getBytes("US-ASCII"));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = apk.getPath();
        // Every installed fake package gets this same signature.
        info.signatures = new Signature[] {new Signature(new byte[] {-124, 9, 4, 3, 9, -14, -14})};
        info.requestedPermissions = permissions;
        shadowOf(pm).installPackage(info);
    }

    private String scan() {
        Detect.AsynchronousCheck(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return Detect.wasDetectedOrFailed();
    }

    @Test
    public void scanFindsTheTool() throws Exception {
        // The marker text, the superuser permission and the shared signature together make a
        // detection.
        install("com.cheat.tool", "xxxx catch  me  if  you  can yyyy", "android.permission.ACCESS_SUPERUSER");
        Detect.setEmualator();
        // A detection outranks the emulator flag set just before the scan.
        assertEquals("Emulator Detected", Detect.wasDetectedOrFailed());
        assertEquals("Game Guardian Detected", scan());
    }

    @Test
    public void scanFindsNothingWithoutAllThreeMarks() throws Exception {
        assertEquals("", scan());
        // One package lacks the permission and the other has a different phrase, so neither is
        // reported.
        install("com.no.permission", "xxxx catch  me  if  you  can yyyy");
        install("com.no.marker", "xxxx catch  you  if  you  can yyyy", "android.permission.ACCESS_SUPERUSER");
        assertEquals("", scan());
    }

    @Test
    public void flagsInPriority() {
        assertEquals("", Detect.wasDetectedOrFailed());
        // Emulator outranks a failure, and an empty string means no flag is set.
        Detect.setFail();
        assertEquals("A4A Guard fail", Detect.wasDetectedOrFailed());
        Detect.setEmualator();
        assertEquals("Emulator Detected", Detect.wasDetectedOrFailed());
    }

    @Test
    public void deviceInfoIsBuildValues() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X1");
        ShadowBuild.setId("ID9");
        ShadowBuild.setBoard("B7");
        assertEquals("Acme", AndroidDeviceInfo.getDeviceMake());
        assertEquals("X1", AndroidDeviceInfo.getDeviceModel());
        assertEquals("ID9", AndroidDeviceInfo.getDeviceID());
        // The OS value is not set by the test, so it comes from the runner's environment.
        assertEquals("35", AndroidDeviceInfo.getDeviceOS());
        assertEquals("B7", AndroidDeviceInfo.getDeviceChipSet());
    }
}
