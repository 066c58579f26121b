// Stand-in for IronSource's SDK utilities: its version.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    public static String getSDKVersion() {
        return "6.17.0";
    }
}
