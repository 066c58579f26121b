package com.nordanix.plugins.ajavatools.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.GluHelpers;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The app's own version, folders, packs and config.
 */
public class InternalUtil {
    private static final String KEY_OBB_MAIN_FN = "OBB_MAIN_FILENAME";

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * The dynamic properties that the installer downloads (files/properties-&lt;versionCode&gt;.dat),
     * as strings; empty when there are none.
     */
    public static Map<String, Object> loadConfig(Context context) {
        final Properties properties = GluHelpers.loadProperties(context);
        final Map<String, Object> config = new HashMap<String, Object>();
        for (String name : properties.stringPropertyNames()) {
            config.put(name, properties.getProperty(name));
        }
        return config;
    }

    public static File getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    public static File getApkPath(Context context) {
        final String sourceDir = context.getApplicationInfo().sourceDir;
        return sourceDir != null ? new File(sourceDir) : null;
    }

    public static String mainObbFileName(Map<String, Object> config) {
        final Object name = Common.get(config, KEY_OBB_MAIN_FN);
        return name != null ? name.toString() : "main.obb";
    }

    /**
     * The expansion file in the shared OBB folder of this package, or null if it is not there.
     */
    public static File getObbPath(Context context, String name) {
        final File obb = new File(Helpers.generateSaveFileName(context, name));
        return obb.exists() ? obb : null;
    }
}
