package com.nordanix.plugins.aunityinstaller;

import android.support.v4.app.ActivityCompat;

import com.nordanix.plugins.ajavatools.permissions.Permissions;
import com.unity3d.player.UnityPlayerActivity;

/** The game activity that the installer starts once the expansion files are in place. */
public class UnityLauncherActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /** Android answers a permission request to the activity that made it; AJavaTools requests through this one. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
