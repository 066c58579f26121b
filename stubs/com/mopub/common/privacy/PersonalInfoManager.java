// Stand-in for the MoPub SDK's consent manager: keeps the consent and whether GDPR applies.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private volatile boolean mConsent;
    private volatile Boolean mGdprApplies;

    public void grantConsent() {
        mConsent = true;
    }

    public void revokeConsent() {
        mConsent = false;
    }

    public void forceGdprApplies() {
        mGdprApplies = Boolean.TRUE;
    }

    public Boolean gdprApplies() {
        return mGdprApplies;
    }

    public boolean canCollectPersonalInformation() {
        return mConsent || !Boolean.TRUE.equals(mGdprApplies);
    }
}
