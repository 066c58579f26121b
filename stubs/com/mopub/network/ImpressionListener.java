// Stand-in for the MoPub SDK's listener of impression-level revenue data.
package com.mopub.network;

public interface ImpressionListener {
    void onImpression(String adUnitId, ImpressionData impressionData);
}
