// Stand-in for AdColony's app options: the privacy values are kept as set.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    private boolean mGdprRequired;
    private String mGdprConsentString;

    public AdColonyAppOptions setGDPRRequired(boolean required) {
        mGdprRequired = required;
        return this;
    }

    public boolean getGDPRRequired() {
        return mGdprRequired;
    }

    public AdColonyAppOptions setGDPRConsentString(String consentString) {
        mGdprConsentString = consentString;
        return this;
    }

    public String getGDPRConsentString() {
        return mGdprConsentString;
    }

    /**
     * This setter and the next two ignore their arguments here; AdColony keeps these options.
     */
    public AdColonyAppOptions setTestModeEnabled(boolean enabled) {
        return this;
    }

    public AdColonyAppOptions setRequestedAdOrientation(int orientation) {
        return this;
    }

    public AdColonyAppOptions setMediationNetwork(String network, String version) {
        return this;
    }
}
