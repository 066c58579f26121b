package csdk.gluads;

/**
 * Debug switches of the ad SDK (config csdk.gluAds.debug.all).
 */
public class DebugSettings {
    public static final DebugSettings DEFAULT = new DebugSettings();

    public boolean isToastEnabled;
}
