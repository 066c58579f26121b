// Stand-in for the MoPub SDK's impression-level revenue data of one shown ad.
package com.mopub.network;

public class ImpressionData {
    private final Double mPublisherRevenue;

    public ImpressionData(Double publisherRevenue) {
        mPublisherRevenue = publisherRevenue;
    }

    public Double getPublisherRevenue() {
        return mPublisherRevenue;
    }
}
