// Stand-in for the Tapjoy SDK's placement (offer wall, survey wall): a request answers at once once
// Tapjoy is connected (posted to the main looper); shown content is dismissed right after. Test hooks:
// failRequests, lastShown.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    /** Test hook: requests fail while set. */
    public static volatile boolean failRequests;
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
        final TJError error = !Tapjoy.isConnected() ? new TJError(0, "Tapjoy is not connected.")
                : failRequests ? new TJError(-1, "No content available for placement " + mName) : null;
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
