/*
 * Runs Detect.AsynchronousCheck on the game activity twice, printing wasDetectedOrFailed after
 * each run, then prints the static device info getters. Between the two checks it registers one
 * more package with the shadow package manager. That package has its own zip with a classes.dex
 * entry, a signature and a requested permission, so the second check runs with it installed. Each
 * check is followed by idling the main looper before its result is read.
 */
package com.nordanix.sports.guardian;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.nordanix.DeviceInfo.AndroidDeviceInfo;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Unity's C# side calling the guardian scan and the device info. */
@RunWith(RobolectricTestRunner.class)
public class GuardianExample {
    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(UnityLauncherActivity.class).setup();
        // Host quirk: on a device the app's own package is signed, under Robolectric it is not.
        shadowOf(UnityPlayer.currentActivity.getPackageManager())
                .getInternalMutablePackageInfo(UnityPlayer.currentActivity.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};

        System.out.println("C#: Detect.AsynchronousCheck(currentActivity)");
        Detect.AsynchronousCheck(UnityPlayer.currentActivity);
        // The check's main-looper work runs here, before its result is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  wasDetectedOrFailed() = \"" + Detect.wasDetectedOrFailed() + "\"");

        System.out.println("The cheat tool gets installed; C#: AsynchronousCheck again");
        // A temporary file removed when the JVM exits; its path becomes the package's sourceDir.
        File apk = File.createTempFile("tool", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            // These US-ASCII bytes are the whole content of the classes.dex entry.
            zip.write("xxxx catch  me  if  you  can yyyy".getBytes("US-ASCII"));
        }
        PackageInfo tool = new PackageInfo();
        tool.packageName = "com.cheat.tool";
        tool.applicationInfo = new ApplicationInfo();
        tool.applicationInfo.packageName = tool.packageName;
        tool.applicationInfo.sourceDir = apk.getPath();
        tool.signatures = new Signature[] {new Signature(new byte[] {-124, 9, 4, 3, 9, -14, -14})};
        tool.requestedPermissions = new String[] {"android.permission.ACCESS_SUPERUSER"};
        // Registers the package so package manager queries made by the second check include it.
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).installPackage(tool);
        Detect.AsynchronousCheck(UnityPlayer.currentActivity);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  wasDetectedOrFailed() = \"" + Detect.wasDetectedOrFailed() + "\"");

        System.out.println("C#: AndroidDeviceInfo: make " + AndroidDeviceInfo.getDeviceMake()
                + ", model " + AndroidDeviceInfo.getDeviceModel() + ", id " + AndroidDeviceInfo.getDeviceID()
                + ", OS " + AndroidDeviceInfo.getDeviceOS() + ", chip set " + AndroidDeviceInfo.getDeviceChipSet());
    }
}
