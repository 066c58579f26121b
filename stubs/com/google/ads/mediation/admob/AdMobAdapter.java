// Stand-in for Google Mobile Ads' own network adapter, the key of the AdMob extras bundle (npa, rdp) in an
// ad request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
