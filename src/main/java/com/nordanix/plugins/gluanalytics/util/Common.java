package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.net.UnknownHostException;

/**
 * Small helpers shared by the analytics classes.
 */
public class Common {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Starts a thread with its own looper and returns that looper. */
    public static Looper createLooper(String threadName) {
        final HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return thread.getLooper();
    }

    public static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Rethrows an unchecked throwable as it is and wraps a checked one. */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw new RuntimeException(t);
    }

    public static int packageVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw propagate(e);
        }
    }

    /** Lower-case hex of data[offset, offset + length). */
    public static String printBytes(byte[] data, int offset, int length) {
        final StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(HEX[(data[i] >> 4) & 0xf]).append(HEX[data[i] & 0xf]);
        }
        return sb.toString();
    }

    /** The first UnknownHostException in the cause chain of t, or null. */
    public static UnknownHostException unknownHostCause(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof UnknownHostException) {
                return (UnknownHostException) c;
            }
        }
        return null;
    }

    public static void runOnUIThreadDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
