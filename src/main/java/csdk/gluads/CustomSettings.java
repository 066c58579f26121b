package csdk.gluads;

import android.os.Bundle;

import csdk.gluads.tapjoy.TapjoyConnectState;

/**
 * Values that network set-up hands on to the component managers built after it.
 */
public class CustomSettings {
    public static final CustomSettings DEFAULT = new CustomSettings();

    public TapjoyConnectState tapjoyConnectState;
    public String appLovinSdkKey;
    public Bundle adMobPrivacyOptionsBundle;
}
