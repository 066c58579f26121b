/*
 * Activity with no UI that receives VIEW intents, stores the link's URI string in a static slot
 * and closes itself at once. The game later takes the link through consumeLaunchUriString, which
 * clears the slot so each link is reported once. When this activity is alone in its task, it also
 * starts the app's launch activity so the game comes up. Intents that are null or not VIEW are
 * only logged.
 */
package com.nordanix.plugins.ajavatools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeepLinkLauncher extends Activity {
    private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.DeepLinkLauncher");

    /**
     * Static so the value outlives this finished activity; a newer link overwrites an unconsumed
     * one.
     */
    private static String sLaunchUriString;

    /**
     * Retrieves the recent deep linking URL (if present) and resets it.
     *
     * @return Uri string, or {@code null} if no URL present.
     */
    public static String consumeLaunchUriString() {
        // Read then clear: a second call returns null until another link arrives.
        final String ret = sLaunchUriString;
        sLaunchUriString = null;
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calling finish early only schedules closing; the rest of onCreate still runs.
        finish();

        final Intent intent = getIntent();
        if (intent != null && TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)
                && intent.getData() != null) {
            final Uri uri = intent.getData();
            mLog.debug("Path: {}, PathSegments: {}, UriToString: {}", uri.getPath(),
                    uri.getPathSegments(), uri.toString());

            sLaunchUriString = uri.toString();

            // Being the task root means no game activity sits below this one, so the launch intent
            // is started; otherwise finishing simply returns to the running game.
            if (isTaskRoot()) {
                startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
            }
        } else if (intent == null) {
            mLog.debug("Intent is null");
        } else {
            mLog.debug("Intent's action: '{}' doesn't match '{}'",
                    intent.getAction(), Intent.ACTION_VIEW);
        }
    }
}
