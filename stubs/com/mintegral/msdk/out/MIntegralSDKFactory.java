// Stand-in for Mintegral's SDK factory: one SDK instance per process. Test hook: missing.
package com.mintegral.msdk.out;

import com.mintegral.msdk.MIntegralSDK;

public class MIntegralSDKFactory {
    private static final MIntegralSDK sInstance = new MIntegralSDK();
    /** Test hook: while set, there is no SDK instance to give. */
    public static volatile boolean missing;

    public static MIntegralSDK getMIntegralSDK() {
        return missing ? null : sInstance;
    }
}
