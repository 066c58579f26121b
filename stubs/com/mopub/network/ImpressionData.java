// Stand-in for the MoPub SDK's impression-level revenue data of one shown ad.
package com.mopub.network;

public class ImpressionData {
    private final String mAdUnitId;
    private final Double mPublisherRevenue;

    public ImpressionData(String adUnitId, Double publisherRevenue) {
        mAdUnitId = adUnitId;
        mPublisherRevenue = publisherRevenue;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public Double getPublisherRevenue() {
        return mPublisherRevenue;
    }
}
