/*
 * Static helpers shared by the ad code. They cover argument checks, exception rethrowing,
 * null-tolerant map access, main-thread posting through one Handler, ID hashing, and JSON
 * round-trips for user identifiers and SharedPreferences. The map helpers treat a null map or key
 * as missing and return the caller's default instead of throwing.
 */
package csdk.gluads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class Common {
    /**
     * Bound to the main Looper when the class loads; the runOnUIThread methods post through it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public Common() {
    }

    public static void require(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void require(boolean expression, String errorMessage) {
        if (!expression) {
            if (errorMessage != null) {
                throw new IllegalArgumentException(errorMessage);
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Never returns normally; the RuntimeException return type lets callers write throw
     * propagate(e). Errors and RuntimeExceptions are rethrown unchanged, and checked exceptions
     * are wrapped.
     */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof Error) {
            throw (Error)t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException)t;
        } else {
            throw new RuntimeException(t);
        }
    }

    /**
     * Turns an empty string into null; null and non-empty strings pass through.
     */
    public static String emptyToNull(String s) {
        return s != null && s.length() <= 0 ? null : s;
    }

    /**
     * Runs the Callable on the calling thread; a checked exception comes out wrapped in a
     * RuntimeException.
     */
    public static <T> T call(Callable<T> callee) {
        try {
            return callee.call();
        } catch (Exception e) {
            throw propagate(e);
        }
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<>();
    }

    /**
     * Returns a new HashMap holding the same keys and value references; null in gives null out.
     */
    public static <K, V> Map<K, V> shallowClone(Map<K, V> from) {
        if (from == null) {
            return null;
        } else {
            Map<K, V> clone = createMap();
            clone.putAll(from);
            return clone;
        }
    }

    public static <K, V> V get(Map<K, V> map, K key) {
        return get(map, key, null);
    }

    /**
     * A key present with a null value returns null, not defVal. Only an absent key, a null map or
     * a null key gives defVal. Example: for {a=null}, get(m, "a", "x") is null and get(m, "b",
     * "x") is "x".
     */
    public static <K, V> V get(Map<K, V> map, K key, V defVal) {
        if (map != null && key != null) {
            V val = map.get(key);
            return val == null && !map.containsKey(key) ? defVal : val;
        } else {
            return defVal;
        }
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Always posts, even from the main thread, so the runnable runs later rather than inline. A
     * false return from post, as when the Looper is exiting, becomes an IllegalStateException.
     */
    public static void runOnUIThread(Runnable run) {
        require(run != null, "runnable == null");
        if (!mainHandler.post(run)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static void runOnUIThreadDelayed(Runnable run, long delayMillis) {
        require(run != null, "runnable == null");
        if (!mainHandler.postDelayed(run, delayMillis)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    /**
     * Milliseconds from the monotonic nanoTime clock, meaningful only as the difference between
     * two calls, not as wall-clock time.
     */
    public static long msTimestamp() {
        return System.nanoTime() / 1000000L;
    }

    public static String getAdMobTestDeviceID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return md5(androidId).toUpperCase(Locale.US);
    }

    /**
     * Base64-decodes a JSON object, removes the revId and sessionId keys, and re-encodes the
     * result URL-safe with no line breaks. Any failure along the way, such as bad base64 or text
     * that is not JSON, returns the input unchanged.
     */
    public static String removeRevIDAndSessionIDFromUserID(String userIdentifier) {
        try {
            byte[] dataDec = Base64.decode(userIdentifier, Base64.DEFAULT);
            String decodedString = new String(dataDec, "UTF-8");
            Map<String, Object> json = JsonUtil.parseJsonObject(decodedString);
            json.remove("revId");
            json.remove("sessionId");
            String finalString = JsonUtil.toJson(json);
            byte[] dataEnc = finalString.getBytes(Charset.forName("UTF-8"));
            String encodedString = Base64.encodeToString(dataEnc, Base64.URL_SAFE | Base64.NO_WRAP);
            return encodedString.trim();
        } catch (Exception e) {
            return userIdentifier;
        }
    }

    /**
     * The BigInteger is built with signum 1 so it is non-negative, and %032X left-pads it to 32
     * upper-case hex digits, which keeps leading zero bytes. Returns an empty string if MD5 is
     * unavailable.
     */
    private static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            BigInteger number = new BigInteger(1, messageDigest);
            return String.format("%032X", number);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Reads the JSON string stored under key, or an empty string when the key is absent. If
     * parsing throws, the empty HashMap created here is returned.
     */
    public static Map<String, Object> loadMap(SharedPreferences prefs, String key) {
        String value = prefs.getString(key, "");
        Map<String, Object> data = new HashMap<>();

        try {
            data = JsonUtil.parseJsonObject(value);
        } catch (Exception e) {
            // Unparsable stored value: fall back to an empty map.
        }

        return data;
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk asynchronously.
     */
    public static void saveMap(SharedPreferences prefs, String key, Map<String, Object> data) {
        SharedPreferences.Editor editor = prefs.edit();
        String value = JsonUtil.toJson(data);
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns the first argument unless it is null.
     */
    public static <T> T or(T val1, T val2) {
        return val1 == null ? val2 : val1;
    }
}
