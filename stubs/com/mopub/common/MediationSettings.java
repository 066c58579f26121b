// Stand-in for the MoPub SDK's marker type of per-network mediation settings, handed to the SDK at set-up
// and looked up by class.
package com.mopub.common;

public interface MediationSettings {
}
