/*
 * Decides once, when constructed, whether debug features are on by looking for a marker file in
 * the app's files directory. If the file exists, internal logging and WebView remote debugging are
 * switched on, and its text is scanned for the word "staging"; the answer is fixed in
 * mDirectToStaging and read through shouldUseStaging.
 */
package com.peltabex.mediation.util;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.peltabex.mediation.log.FuseLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Reads debug flags from a marker file in the app's private storage.
 */
public class DebugSettings {

    private static final String TAG = "DebugSettings";

    private final boolean mDirectToStaging;

    public DebugSettings(Context context) {
        boolean loadStaging;
        try {
            File path = context.getFilesDir();
            File file = new File(path, "awwyiss");
            if(file.exists())
            {
                FuseLog.enableInternalLogging();
                FuseLog.e(TAG, "Internal Logging Enabled");
                // setWebContentsDebuggingEnabled exists only from API 19, hence the version guard.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }

            // Runs even when the file is absent; opening it then throws FileNotFoundException,
            // which the catch turns into loadStaging = false.
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            reader.close();
            fis.close();

            // Matches anywhere in the text, so a line like "use-staging-now" also enables staging.
            loadStaging = builder.toString().contains("staging");
        }
        catch (Exception e) {
            loadStaging = false;
        }

        if(loadStaging)
        {
            try {
                FuseLog.e(TAG, "Directing requests to staging");
            }
            catch (Exception e) {
                // logging failures do not affect the staging flag
            }
        }

        mDirectToStaging = loadStaging;
    }

    public boolean shouldUseStaging() {
        return mDirectToStaging;
    }
}
