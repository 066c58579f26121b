// Stand-in for the MoPub SDK's interstitial ad: a load answers after a network's round trip (100 ms,
// posted to the main looper), a show at once (posted); a shown ad is dismissed right after.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.network.ImpressionsEmitter;

import java.util.Map;

public class MoPubInterstitial {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private boolean mReady;
    private boolean mDestroyed;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /**
     * The extras are ignored in this stub, whereas MoPub hands them to the mediated network's
     * adapter.
     */
    public void setLocalExtras(Map<String, Object> localExtras) {
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /**
     * A load always succeeds in this stub, unlike MoPub, where it can fail through
     * onInterstitialFailed, for example when there is no fill.
     */
    public void load() {
        post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                mListener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        }, 100);
    }

    public boolean isReady() {
        return mReady && !mDestroyed;
    }

    public boolean show() {
        if (!isReady()) {
            return false;
        }
        mReady = false;
        post(new Runnable() {
            @Override
            public void run() {
                ImpressionsEmitter.send(mAdUnitId);
                mListener.onInterstitialShown(MoPubInterstitial.this);
                mListener.onInterstitialDismissed(MoPubInterstitial.this);
            }
        }, 0);
        return true;
    }

    public void destroy() {
        mDestroyed = true;
        mReady = false;
    }

    private void post(final Runnable answer, long delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mListener != null) {
                    answer.run();
                }
            }
        }, delayMillis);
    }
}
