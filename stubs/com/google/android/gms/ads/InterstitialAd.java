// Stand-in for Google Mobile Ads' interstitial ad: loads and shows at once (answers posted to the main
// looper); a shown ad is closed right after. Test hooks: failLoads, lastRequest.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    /** Test hook: loads fail with ERROR_CODE_NO_FILL while set. */
    public static volatile boolean failLoads;
    /** The ad unit and request of the last load, for tests. */
    public static volatile String lastLoadedAdUnitId;
    public static volatile AdRequest lastRequest;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        lastLoadedAdUnitId = mAdUnitId;
        lastRequest = request;
        final boolean fail = failLoads;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    if (mListener != null) mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                } else {
                    mLoaded = true;
                    if (mListener != null) mListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdOpened();
                    mListener.onAdClosed();
                }
            }
        });
    }
}
