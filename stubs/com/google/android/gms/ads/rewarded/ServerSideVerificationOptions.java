// Stand-in for Google Mobile Ads' server-side verification options of a rewarded ad (user id, custom
// data).
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {
    private final String mUserId;

    private ServerSideVerificationOptions(Builder builder) {
        mUserId = builder.mUserId;
    }

    public String getUserId() {
        return mUserId;
    }

    public static class Builder {
        private String mUserId;

        public Builder setUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public Builder setCustomData(String customData) {
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(this);
        }
    }
}
