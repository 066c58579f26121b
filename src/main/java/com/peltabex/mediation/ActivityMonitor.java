/*
 * Tracks the app's foreground activity through lifecycle callbacks to decide when the session has
 * been suspended and later resumed, and tells the server each time. A pause of the tracked
 * activity marks the session PossiblySuspended and starts a one-shot timer. Any resume cancels
 * that timer and stores the resumed activity. If the timer fires first, onProbablySuspended marks
 * the session Suspended and posts a suspend. The next resume then posts a resume with timezone, ad
 * need list and precache list, and on completion schedules an ad body request. setAdManager must
 * be called before a resume follows a suspension, because that path reads mAdManager.
 */
package com.peltabex.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.ads.AdBodyRequestManager;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.analytics.UserInfoManager;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.ISessionTimestampProvider;
import com.peltabex.mediation.util.StringUtil;
import com.peltabex.mediation.util.TimezoneInfo;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ActivityMonitor is responsible for monitoring the activity lifecycle and posting to the server
 * when a session resume has occurred.  It contains logic for determining whether a session is
 * resuming.
 */
public class ActivityMonitor implements Application.ActivityLifecycleCallbacks, ISessionTimestampProvider {
    private final static String TAG = "ActivityMonitor";

    /**
     * Default of 15 seconds: a pause of the tracked activity that sees no resume within this time
     * counts as a suspension.
     */
    private static final int DEFAULT_SUSPEND_TIMEOUT_MS = 15000;

    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    private final UserInfoManager mUserInfoManager;
    @NonNull
    private final API mApi;
    @NonNull
    private final ActivityTimer mTimer;
    @NonNull
    private final TimezoneInfo mTimezoneInfo;
    @NonNull
    private final AdBodyRequestManager mAdBodyRequestManager;
    @NonNull
    private final VastCacheManager mVastCacheManager;
    @NonNull
    private AdManager mAdManager;

    /**
     * Starts at construction time and is reset only when a Suspended session resumes.
     */
    private long mSessionTimestampMS = new Date().getTime();
    @NonNull
    private SessionStatus mSessionStatus = SessionStatus.Active;

    private int mSuspendTimeout;

    public ActivityMonitor(@NonNull Activity activity, @NonNull ActivityProvider activityProvider,
                           @NonNull API api, @NonNull UserInfoManager userInfoManager,
                           @NonNull TimezoneInfo timezoneInfo, @NonNull AdBodyRequestManager adBodyRequestManager,
                           @NonNull VastCacheManager vastCacheManager) {
        // Supplies its own ActivityTimer; the package-level overload lets a caller pass one in
        // instead.
        this(activity, activityProvider, api, userInfoManager, timezoneInfo, adBodyRequestManager, vastCacheManager, new ActivityTimer());
    }

    ActivityMonitor(@NonNull Activity activity, @NonNull ActivityProvider activityProvider,
                    @NonNull API api, @NonNull UserInfoManager userInfoManager,
                    @NonNull TimezoneInfo timezoneInfo, @NonNull AdBodyRequestManager adBodyRequestManager,
                    @NonNull VastCacheManager vastCacheManager, @NonNull ActivityTimer activityTimer) {
        mApi = api;
        mUserInfoManager = userInfoManager;
        mActivityProvider = activityProvider;
        mTimer = activityTimer;
        // The timer calls onProbablySuspended on this monitor, so the listener must be set before
        // any pause can start the timer.
        mTimer.setListener(this);
        mTimezoneInfo = timezoneInfo;
        mAdBodyRequestManager = adBodyRequestManager;
        mVastCacheManager = vastCacheManager;

        // Runs after mTimer is assigned, because setSuspendTimeout forwards the value to it.
        setSuspendTimeout(DEFAULT_SUSPEND_TIMEOUT_MS);

        // Register any Activities created to this ActivityMonitor, so that we can track the app lifecycle(s).
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    private void setSuspendTimeout(int timeoutMS) {
        mSuspendTimeout = timeoutMS;
        mTimer.setSuspendTimeout(mSuspendTimeout);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        // Only the tracked activity's pause counts. When activity A opens B, A pauses and starts
        // the timer, and B's resume a moment later cancels it, so no server call is made.
        if (activity == mActivityProvider.get()) {
            mSessionStatus = SessionStatus.PossiblySuspended;
            mTimer.startPauseTimer();
        }
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        FuseLog.i(TAG, "Activity Resumed: " + activity.getClass().getCanonicalName());

        // Cancelling first means a resume inside the timeout leaves the status PossiblySuspended,
        // which the last line turns back to Active without contacting the server.
        mTimer.cancelPauseTimer();

        // The resumed activity becomes the tracked one, so its own later pause is what starts the
        // next timer.
        mActivityProvider.set(activity);

        if (mSessionStatus == SessionStatus.Suspended) {
            boolean optedOut = mUserInfoManager.getOptOut();

            mSessionTimestampMS = new Date().getTime();
            // For opted-out users both timezone fields are sent as null.
            String timezoneAbbreviation = optedOut ? null : mTimezoneInfo.getTimezoneAbbreviation();
            String timezoneOffsetMinutes = optedOut ? null : String.valueOf(mTimezoneInfo.getTimezoneOffset());
            AdAdapterIdentifier[] adAdapterIdentifierArray = mAdManager.getNeedList();
            // An empty need list is sent as "-1"; otherwise the identifiers are joined with
            // commas.
            String adNeedList = adAdapterIdentifierArray.length == 0 ? "-1" : StringUtil.join(adAdapterIdentifierArray, ",");
            String precacheVideoList = mVastCacheManager.getPrecacheListAsString();

            mApi.resumeSession(timezoneAbbreviation, timezoneOffsetMinutes, adNeedList, precacheVideoList, new Action.ActionListener<ActivityMonitor>(this) {
                @Override
                public void onActionRequestCompleted(ActivityMonitor action, Response response) {
                    // whenever we resume the session, automatically retrieve ads
                    int nextAutoFetchAdsDelayTimeMs = response.autoFetchAdsDelay != null ? response.autoFetchAdsDelay : 30000;
                    // If the response has no autoFetchAdsDelay, the ad request is posted with a
                    // 30000 ms delay.
                    mAdBodyRequestManager.postRequest(nextAutoFetchAdsDelayTimeMs);
                }

                // On failure no ad request is scheduled; the status has already been set to
                // Active.
                @Override
                public void onActionRequestFailed(ActivityMonitor action, @NonNull FuseError error) {
                }
            });
        }
        // Set whether or not a resume was posted, so a timer callback that is still pending
        // returns early.
        mSessionStatus = SessionStatus.Active;
    }

    public void setAdManager(@NonNull AdManager adManager) {
        mAdManager = adManager;
    }

    public synchronized void onProbablySuspended() {
        // A resume that got the lock first has already made the session Active again.
        if (mSessionStatus != SessionStatus.PossiblySuspended) {
            return;
        }
        // Suspended is the only state that makes the next onActivityResumed post a resume.
        mSessionStatus = SessionStatus.Suspended;
        mApi.suspendSession(null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    public SessionStatus getSessionStatus() {
        return mSessionStatus;
    }

    @Override
    public long getSessionTimestampMS() {
        return mSessionTimestampMS;
    }

    /**
     * Moves from Active to PossiblySuspended on a pause of the tracked activity, then to Suspended
     * when the timer fires, and back to Active on any resume.
     */
    enum SessionStatus {
        Active,
        PossiblySuspended,
        Suspended,
    }

    /**
     * Holds at most one pending Timer at a time, which the monitor starts on a pause and cancels
     * on a resume.
     */
    public static class ActivityTimer {

        private int suspendTimeout;
        private Timer timer;
        private ActivityMonitor listener;

        public void startPauseTimer() {
            // Repeated pauses keep the first deadline. The field is also not cleared when the task
            // fires, so no new timer starts until cancelPauseTimer runs.
            if (timer != null) {
                return;
            }

            timer = new Timer();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, so it relies on onProbablySuspended being
                    // synchronized with the lifecycle callbacks.
                    listener.onProbablySuspended();
                }
            }, suspendTimeout);
        }

        public void cancelPauseTimer() {
            if (timer == null) {
                return;
            }

            // Drops the scheduled task if it has not yet run; clearing the field below lets the
            // next pause schedule a fresh one.
            timer.cancel();

            timer = null;
        }

        public void setSuspendTimeout(int suspendTimeout) {
            this.suspendTimeout = suspendTimeout;
        }

        public void setListener(ActivityMonitor listener) {
            this.listener = listener;
        }

    }
}
