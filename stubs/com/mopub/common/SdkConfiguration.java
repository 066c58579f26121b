// Stand-in for the MoPub SDK's set-up configuration: the ad unit used to start the SDK and the mediation
// settings (the mediated networks' configurations are taken and not used: no adapters here).
package com.mopub.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SdkConfiguration {
    private final String mAdUnitId;
    private final MediationSettings[] mMediationSettings;

    private SdkConfiguration(Builder builder) {
        mAdUnitId = builder.mAdUnitId;
        mMediationSettings = builder.mMediationSettings.toArray(new MediationSettings[0]);
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public MediationSettings[] getMediationSettings() {
        return mMediationSettings;
    }

    public static class Builder {
        private final String mAdUnitId;
        private final List<MediationSettings> mMediationSettings = new ArrayList<>();

        public Builder(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public Builder withMediationSettings(MediationSettings... mediationSettings) {
            mMediationSettings.addAll(Arrays.asList(mediationSettings));
            return this;
        }

        public Builder withMediatedNetworkConfiguration(String adapterConfigurationClass, Map<String, String> configuration) {
            return this;
        }

        public Builder withAdditionalNetwork(String adapterConfigurationClass) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(this);
        }
    }
}
