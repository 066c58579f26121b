// Stand-in for the MoPub SDK's banner view: an empty view whose load answers after a network's round trip
// (100 ms, posted to the main looper); it sends an impression when it is shown on screen after loading.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.mopub.network.ImpressionsEmitter;

import java.util.Map;

public class MoPubView extends FrameLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private BannerAdListener mListener;
    private boolean mLoaded;
    private boolean mDestroyed;

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);
    }

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
    }

    public void loadAd() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mListener == null) return;
                mLoaded = true;
                mListener.onBannerLoaded(MoPubView.this);
                if (isAttachedToWindow()) ImpressionsEmitter.send(mAdUnitId);
            }
        }, 100);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mLoaded && !mDestroyed) ImpressionsEmitter.send(mAdUnitId);
    }

    public void destroy() {
        mDestroyed = true;
        removeAllViews();
    }
}
