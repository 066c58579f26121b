package csdk.gluads.util.log;

import android.util.Log;

import java.util.Arrays;

/**
 * Writes one line per call to android.util.Log under the logger's name: the event name, then the
 * arguments (alternating keys and values) separated by spaces.
 */
public class YLogger {
    private final String mName;

    YLogger(String name) {
        mName = name;
    }

    public void d(String tag, Object... args) {
        Log.d(mName, format(tag, args));
    }

    public void w(String tag, Object... args) {
        Log.w(mName, format(tag, args));
    }

    public void e(String tag, Object... args) {
        Log.e(mName, format(tag, args));
    }

    static String format(String tag, Object... args) {
        StringBuilder sb = new StringBuilder(String.valueOf(tag));
        if (args != null) {
            for (Object arg : args) {
                sb.append(' ').append(arg instanceof Object[] ? Arrays.deepToString((Object[]) arg) : String.valueOf(arg));
            }
        }
        return sb.toString();
    }
}
