package csdk.gluads.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DeviceUtil {
    /**
     * A tablet has a large (or larger) screen, or a screen diagonal of at least 6.5 inches.
     */
    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double xInches = metrics.widthPixels / metrics.xdpi;
        double yInches = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(xInches * xInches + yInches * yInches) >= 6.5;
    }
}
