// Stand-in for MoPub's IronSource mediation adapter configuration: the MoPub SDK version it reports.
package com.mopub.mobileads;

public class IronSourceAdapterConfiguration {
    public static String getMoPubSdkVersion() {
        return "5.8.0";
    }
}
