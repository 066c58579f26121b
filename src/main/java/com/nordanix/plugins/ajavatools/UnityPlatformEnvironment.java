package com.nordanix.plugins.ajavatools;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The current activity is the one Unity's player runs in.
 */
public class UnityPlatformEnvironment implements AJavaToolsPlatformEnvironment {
    @Override
    public Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }
}
