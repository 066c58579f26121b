// Stand-in for Google Mobile Ads' rewarded ad: a load answers after a network's round trip (100 ms,
// posted to the main looper), a show at once (posted); a shown ad earns the ad unit's reward (none set:
// empty type, amount 0) and closes. Test hook: lastShown.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    public static final int ERROR_CODE_AD_REUSED = 1;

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
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                callback.onRewardedAdLoaded();
            }
        }, 100);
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
