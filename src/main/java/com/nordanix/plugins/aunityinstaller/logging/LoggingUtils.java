package com.nordanix.plugins.aunityinstaller.logging;

import com.google.android.vending.expansion.downloader.GluHelpers;

/** Logging set-up of the installer. */
public class LoggingUtils {
    /** Switches the installer's debug output on or off. */
    public static void initLoggers(boolean debug) {
        GluHelpers.DEBUG = debug;
    }
}
