// Stand-in for the MoPub SDK's banner view: an empty view that loads at once (answer posted to the main
// looper) and sends an impression when it is shown on screen after loading. Test hook: failLoads.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.mopub.network.ImpressionsEmitter;

import java.util.Map;

public class MoPubView extends FrameLayout {
    /** Test hook: loads fail with NO_FILL while set. */
    public static volatile boolean failLoads;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private BannerAdListener mListener;
    private Map<String, Object> mLocalExtras;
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
        mLocalExtras = localExtras;
    }

    public void loadAd() {
        final boolean fail = failLoads;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mListener == null) return;
                if (fail) {
                    mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                } else {
                    mLoaded = true;
                    mListener.onBannerLoaded(MoPubView.this);
                    if (isAttachedToWindow()) ImpressionsEmitter.send(mAdUnitId);
                }
            }
        });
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
