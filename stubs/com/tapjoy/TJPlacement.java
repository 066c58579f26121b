// Stand-in for the Tapjoy SDK's placement (offer wall, survey wall): a request answers at once (posted to
// the main looper), with content once Tapjoy is connected; shown content is dismissed right after. Test
// hook: lastShown.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    /** The name of the last placement shown, for tests. */
    public static volatile String lastShown;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mName;
    private final TJPlacementListener mListener;
    private boolean mContentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        mName = name;
        mListener = listener;
    }

    public void requestContent() {
        final TJError error = !Tapjoy.isConnected() ? new TJError("Tapjoy is not connected.") : null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    mListener.onRequestFailure(TJPlacement.this, error);
                } else {
                    mListener.onRequestSuccess(TJPlacement.this);
                    mContentReady = true;
                    mListener.onContentReady(TJPlacement.this);
                }
            }
        });
    }

    public boolean isContentReady() {
        return mContentReady;
    }

    public void showContent() {
        if (!mContentReady) {
            return;
        }
        mContentReady = false;
        lastShown = mName;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onContentShow(TJPlacement.this);
                mListener.onContentDismiss(TJPlacement.this);
            }
        });
    }
}
