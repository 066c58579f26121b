// Stand-in for MoPub's Mintegral mediation adapter configuration (named by class at MoPub set-up).
package com.mopub.mobileads;

public class MintegralAdapterConfiguration {
}
