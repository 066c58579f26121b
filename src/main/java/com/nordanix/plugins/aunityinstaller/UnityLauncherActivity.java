package com.nordanix.plugins.aunityinstaller;

import com.unity3d.player.UnityPlayerActivity;

/** The game activity that the installer starts once the expansion files are in place. */
public class UnityLauncherActivity extends UnityPlayerActivity {
}
