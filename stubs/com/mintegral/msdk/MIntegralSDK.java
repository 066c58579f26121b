// Stand-in for Mintegral's SDK: set-up from app id and key, and the user's consent status, kept as set.
package com.mintegral.msdk;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MIntegralSDK {
    private volatile int mConsentStatus = -1;

    public Map<String, String> getMTGConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Application application) {
    }

    public void setUserPrivateInfoType(Context context, String type, int status) {
        mConsentStatus = status;
    }

    public int getConsentStatus(Context context) {
        return mConsentStatus;
    }

    public void setDoNotTrackStatus(boolean doNotTrack) {
    }
}
