package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The installer's debug switches and its read of the dynamic properties that DownloaderActivity downloads. */
public class GluHelpers {
    public static boolean DEBUG;
    public static boolean TRUE_DEBUG;

    /** The value of key in files/properties-&lt;versionCode&gt;.dat, or null when the file or the key is missing. */
    public static String getProperty(Context context, String key) {
        return loadProperties(context).getProperty(key);
    }

    /** The whole properties file, read anew on each call, since the installer replaces it; empty when missing. */
    public static Properties loadProperties(Context context) {
        Properties properties = new Properties();
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            File file = new File(context.getFilesDir(), "properties-" + versionCode + ".dat");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                }
            }
        } catch (PackageManager.NameNotFoundException | IOException e) {
            Log.w("GluHelpers", "Cannot read the properties", e);
        }
        return properties;
    }

    public static class Log {
        public static void d(String tag, String message) {
            if (DEBUG) {
                android.util.Log.d(tag, message);
            }
        }

        public static void w(String tag, String message) {
            android.util.Log.w(tag, message);
        }

        public static void w(String tag, String message, Throwable t) {
            android.util.Log.w(tag, message, t);
        }

        public static void e(String tag, String message) {
            android.util.Log.e(tag, message);
        }

        public static void e(String tag, String message, Throwable t) {
            android.util.Log.e(tag, message, t);
        }
    }
}
