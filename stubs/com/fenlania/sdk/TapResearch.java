// Stand-in for the survey-wall SDK's entry point (com.fenlania.sdk.TapResearch). It answers at once,
// posted to the main looper: a placement is not ready (code -1) until configure, and available
// unless setSurveysAvailable(false). Test hooks: setSurveysAvailable, getUniqueUserIdentifier,
// dismissSurveyWall.
package com.fenlania.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TapResearch {
    private static final TapResearch sInstance = new TapResearch();

    private volatile String mApiToken;
    private volatile String mUniqueUserIdentifier;
    private volatile boolean mSurveysAvailable = true;
    private SurveyListener mOpenWall;

    public static void configure(String apiToken, Activity activity) {
        sInstance.mApiToken = apiToken;
    }

    public static TapResearch getInstance() {
        return sInstance;
    }

    /**
     * Debug mode has no effect in this stub, and nothing extra is logged.
     */
    public void setDebugMode(boolean debugMode) {
    }

    public void setUniqueUserIdentifier(String userIdentifier) {
        mUniqueUserIdentifier = userIdentifier;
    }

    public void initPlacement(final String placementIdentifier, final PlacementListener listener) {
        final TRPlacement placement;
        if (mApiToken == null) {
            placement = new TRPlacement(placementIdentifier, TRPlacement.PLACEMENT_CODE_SDK_NOT_READY, false, "SDK not configured");
        } else if (!mSurveysAvailable) {
            placement = new TRPlacement(placementIdentifier, 0, false, "No surveys available");
        } else {
            placement = new TRPlacement(placementIdentifier, 1, true, null);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPlacementReady(placement);
            }
        });
    }

    /**
     * The placement argument is ignored, and at most one open wall is remembered, so a second show
     * replaces the first wall's listener.
     */
    synchronized void openSurveyWall(TRPlacement placement, final SurveyListener listener) {
        mOpenWall = listener;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSurveyWallOpened();
            }
        });
    }

    // Test hooks.
    public void setSurveysAvailable(boolean available) {
        mSurveysAvailable = available;
    }

    public String getUniqueUserIdentifier() {
        return mUniqueUserIdentifier;
    }

    public void dismissSurveyWall() {
        SurveyListener wall;
        synchronized (this) {
            wall = mOpenWall;
            mOpenWall = null;
        }
        if (wall != null) {
            wall.onSurveyWallDismissed();
        }
    }

    private static void post(Runnable run) {
        new Handler(Looper.getMainLooper()).post(run);
    }
}
