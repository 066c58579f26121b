package csdk.gluads;

import java.util.concurrent.Future;

/**
 * Whether each network came up: every field is the future of its set-up, filled while the ads are
 * built. A null field means the network was never set up.
 */
public class KillSwitch {
    public static final KillSwitch DEFAULT = new KillSwitch();

    public volatile Future<?> moPubEnabled;
    public volatile Future<?> facebookAudienceNetworkEnabled;
    public volatile Future<?> adMobEnabled;
    public volatile Future<?> adColonyEnabled;
    public volatile Future<?> ironSourceEnabled;
    public volatile Future<?> mintegralEnabled;
    public volatile Future<?> unityAdsEnabled;
    public volatile Future<?> tapjoyEnabled;
    public volatile Future<?> tapResearchEnabled;
    public volatile Future<?> appLovinEnabled;
}
