/*
 * Builds every tool object for a Unity Android app from one AJavaToolsFactory that shares a single
 * static platform environment, and wraps the util, ui and internet objects in Unity-facing
 * adapters. The constructor ends by starting the integrity checks, so creating an instance also
 * sends their results to Unity when the config names a game object and callback.
 */
package com.nordanix.plugins.ajavatools;

import com.nordanix.plugins.ajavatools.permissions.Permissions;

/**
 * Entry-point for adding the java tools into a Unity Android app.
 */
public class UnityAJavaTools {
    /**
     * Static so that the static nested AppExiter can reach the current activity without holding an
     * instance.
     */
    private static final AJavaToolsPlatformEnvironment sPlatformEnvironment =
            new UnityPlatformEnvironment();
    
    public final PlayerInfo playerInfo;
    public final AJTGameInfo gameInfo;
    public final AJTBackup backup;
    public final AJTDeviceInfo deviceInfo;
    public final UnityAJTInternet internet;
    public final IDebugUtil debugUtil;
    public final Permissions permissions;
    public final UnityAJTUtil util;
    public final UnityAJTUI ui;

    public UnityAJavaTools(final boolean logcatEnabled, final String gameObjectName) {
        final AJavaToolsFactory factory = new AJavaToolsFactory(
                sPlatformEnvironment, logcatEnabled, new AppExiter());

        this.backup = factory.createBackup();
        this.debugUtil = factory.createDebugUtil();
        this.deviceInfo = factory.createDeviceInfo();
        this.playerInfo = factory.createPlayerInfo();
        this.gameInfo = factory.createGameInfo();
        // Permission results are sent to the Unity game object named by the constructor argument.
        this.permissions = factory.createPermissions(new UnityPermissionsCallback(gameObjectName));
        this.util = new UnityAJTUtil(factory.createUtil());
        this.ui = new UnityAJTUI(factory.createUI());
        this.internet = new UnityAJTInternet(sPlatformEnvironment, factory.createInternet());

        // Must come after util is assigned, since it calls through that field.
        this.util.runIntegrityChecks();
    }

    /**
     * Handed to the factory as its exit action; it finishes whatever activity the environment
     * reports as current when it runs.
     */
    private static class AppExiter implements Runnable {
        @Override
        public void run() {
            sPlatformEnvironment.getCurrentActivity().finish();
        }
    }
}
