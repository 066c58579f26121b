// Stand-in for Google Play services' advertising id client: the device's advertising id is a random
// UUID made once per process; ad tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info sInfo = new Info(UUID.randomUUID().toString(), false);

    public static Info getAdvertisingIdInfo(Context context) {
        return sInfo;
    }

    public static class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }
}
