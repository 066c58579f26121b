// Stand-in for Google Mobile Ads' interstitial ad: a load answers after a network's round trip (100 ms,
// posted to the main looper), a show at once (posted); a shown ad is closed right after. Test hooks:
// lastLoadedAdUnitId, lastRequest.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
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
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mListener != null) mListener.onAdLoaded();
            }
        }, 100);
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
