/*
 * Measures the current activity's display again on every call, through the platform environment,
 * so each size reflects whichever activity and orientation the host shows at that moment.
 */
package com.nordanix.plugins.ajavatools;

import android.util.DisplayMetrics;

/**
 * Screen size, in pixels, of the current activity's display.
 */
public class AJTDeviceInfo {
    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;

    public AJTDeviceInfo(AJavaToolsPlatformEnvironment platformEnvironment) {
        mPlatformEnvironment = platformEnvironment;
    }

    public int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    /**
     * Fills a fresh DisplayMetrics from the default display of the current activity's window
     * manager; a null activity makes this throw.
     */
    private DisplayMetrics getDisplayMetrics() {
        final DisplayMetrics metrics = new DisplayMetrics();
        mPlatformEnvironment.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
