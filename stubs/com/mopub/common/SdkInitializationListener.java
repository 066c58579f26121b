// Stand-in for the MoPub SDK's set-up callback.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
