// Stand-in for the MoPub SDK's interstitial ad: loads and shows at once (answers posted to the main
// looper); a shown ad is dismissed right after. Test hook: failLoads.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.network.ImpressionsEmitter;

import java.util.Map;

public class MoPubInterstitial {
    /** Test hook: loads fail with NO_FILL while set. */
    public static volatile boolean failLoads;
    /** The ad unit of the last load, for tests. */
    public static volatile String lastLoadedAdUnitId;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Activity mActivity;
    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private Map<String, Object> mLocalExtras;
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
        mActivity = activity;
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        mLocalExtras = localExtras;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void load() {
        lastLoadedAdUnitId = mAdUnitId;
        final boolean fail = failLoads;
        post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                } else {
                    mReady = true;
                    mListener.onInterstitialLoaded(MoPubInterstitial.this);
                }
            }
        });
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
        });
        return true;
    }

    public void destroy() {
        mDestroyed = true;
        mReady = false;
    }

    private void post(final Runnable answer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mListener != null) {
                    answer.run();
                }
            }
        });
    }
}
