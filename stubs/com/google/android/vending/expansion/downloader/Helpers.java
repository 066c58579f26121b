// Stand-in for Google Play's expansion-file downloader library: where expansion files live, their size check,
// and the texts of the download screen.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {
    /** String names by downloader state number; index 0 is any state not listed. */
    private static final String[] STATE_STRINGS = {
            "state_unknown", "state_idle", "state_fetching_url", "state_connecting", "state_downloading",
            "state_completed", "state_paused_network_unavailable", "state_paused_by_request",
            "state_paused_wifi_disabled_need_cellular_permission", "state_paused_wifi_disabled_need_cellular_permission",
            "state_paused_wifi_disabled", "state_paused_wifi_disabled", "state_paused_roaming",
            "state_paused_network_setup_failure", "state_paused_sdcard_unavailable", "state_failed_unlicensed",
            "state_failed_fetching_url", "state_failed_sdcard_full", "state_failed_cancelled", "state_failed"};

    /** The folder of the app's expansion files: &lt;external storage&gt;/Android/obb/&lt;package&gt;. */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    /** True when the expansion file exists with exactly fileSize bytes. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        return file.exists() && file.length() == fileSize;
    }

    /** Speed in KB/s with two decimals. */
    public static String getSpeedString(float kilobytesPerSecond) {
        return String.format(Locale.US, "%.2f", kilobytesPerSecond);
    }

    /** "mm:ss" below an hour, "h:mm" from an hour. */
    public static String getTimeRemaining(long ms) {
        long minutes = ms / 60000;
        if (minutes < 60) {
            return String.format(Locale.US, "%02d:%02d", minutes, ms / 1000 % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    /** E.g. "0.98MB / 1.95MB". */
    public static String getDownloadProgressString(long progress, long total) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", progress / 1048576f, total / 1048576f);
    }

    /** The id of the app's string for a downloader state. */
    public static int getDownloaderStringResourceIDFromState(int state, Context c) {
        String name = STATE_STRINGS[state > 0 && state < STATE_STRINGS.length ? state : 0];
        return c.getResources().getIdentifier(name, "string", c.getPackageName());
    }
}
