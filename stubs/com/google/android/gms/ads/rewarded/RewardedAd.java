// Stand-in for Google Mobile Ads' rewarded ad: loads and shows at once (answers posted to the main
// looper); a shown ad earns the ad unit's reward (none set: empty type, amount 0) and closes. Test hooks:
// failLoads, lastShown.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    public static final int ERROR_CODE_AD_REUSED = 1;

    /** Test hook: loads fail with ERROR_CODE_NO_FILL while set. */
    public static volatile boolean failLoads;
    /** The last shown ad, for tests. */
    public static volatile RewardedAd lastShown;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ServerSideVerificationOptions mOptions;
    private boolean mLoaded;
    private boolean mShown;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        mOptions = options;
    }

    public ServerSideVerificationOptions getServerSideVerificationOptions() {
        return mOptions;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        final boolean fail = failLoads;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                } else {
                    mLoaded = true;
                    callback.onRewardedAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded && !mShown;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        final boolean reused = mShown || !mLoaded;
        mShown = true;
        if (!reused) lastShown = this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (reused) {
                    callback.onRewardedAdFailedToShow(ERROR_CODE_AD_REUSED);
                    return;
                }
                callback.onRewardedAdOpened();
                callback.onUserEarnedReward(new RewardItem() {
                    @Override
                    public String getType() {
                        return "";
                    }

                    @Override
                    public int getAmount() {
                        return 0;
                    }
                });
                callback.onRewardedAdClosed();
            }
        });
    }
}
