package com.nordanix.plugins.ajavatools.util;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public class Common {
    public static void require(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Never returns normally. The return type lets callers write "throw propagate(e)".
     */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else {
            throw new RuntimeException(t);
        }
    }

    /**
     * Posts to the main looper, also when called on the UI thread.
     */
    public static void runOnUIThread(Runnable run) {
        new Handler(Looper.getMainLooper()).post(run);
    }

    public static <V> V get(Map<?, V> map, Object key) {
        return get(map, key, null);
    }

    /**
     * defVal only when the key is absent.
     */
    public static <V> V get(Map<?, V> map, Object key, V defVal) {
        if (!map.containsKey(key)) {
            return defVal;
        }
        return map.get(key);
    }

    public static String str(String s) {
        return s == null ? "" : s;
    }

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing left to do with a stream that fails to close.
        }
    }

    public static String stringJoin(String separator, Object... parts) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
