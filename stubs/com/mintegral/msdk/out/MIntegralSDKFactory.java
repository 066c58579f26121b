// Stand-in for Mintegral's SDK factory: one SDK instance per process.
package com.mintegral.msdk.out;

import com.mintegral.msdk.MIntegralSDK;

public class MIntegralSDKFactory {
    private static final MIntegralSDK sInstance = new MIntegralSDK();

    public static MIntegralSDK getMIntegralSDK() {
        return sInstance;
    }
}
