/*
 * Checks SuppressionRulesProxy, which evaluates per-ad-type rule expressions from the csdk.gluAds
 * config before passing a load or show on to the next IAdvertising. A suppressed call never
 * reaches next; instead the listener gets a started event carrying the suppression error.
 */
package csdk.gluads.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import csdk.gluads.Recorder;
import csdk.gluads.util.JsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SuppressionRulesProxyTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Recorder next = new Recorder();
    private final Map<String, Object> extra = new HashMap<>();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wraps the given gluAds JSON in the config shape the proxy reads. next.calls is then cleared
     * so the calls made during setup do not show up in assertions.
     */
    private SuppressionRulesProxy proxy(String gluAds) throws Exception {
        SuppressionRulesProxy srp = new SuppressionRulesProxy(() -> activity,
                JsonUtil.parseJsonObject("{\"csdk\":{\"gluAds\":" + gluAds + "}}"), System.currentTimeMillis());
        srp.init(next.advertising);
        srp.setAdvertisingListener(next.listener);
        next.calls.clear();
        idle();
        return srp;
    }

    @Test
    public void loadRulesReadCustomPropertiesAndAScriptErrorLetsTheCallThrough() throws Exception {
        SuppressionRulesProxy srp = proxy("{\"suppressionRules\":{\"banner\":{\"canLoadAd\":[\"${level} > 3\"]},"
                + "\"interstitial\":{\"canLoadAd\":[\"nope()\"]}}}");
        srp.setCustomProperties(Collections.singletonMap("level", 2));
        // With level 2, "${level} > 3" is false, so this banner load is suppressed. The
        // interstitial rule "nope()" fails to evaluate, and its load goes through.
        srp.load("banner", "top", extra);
        srp.load("interstitial", "levelEnd", extra);
        idle();
        srp.setCustomProperties(Collections.singletonMap("level", 5));
        srp.load("banner", "top", extra);
        idle();
        // A null value unsets the property: the rule reads null again.
        srp.setCustomProperties(Collections.singletonMap("level", null));
        srp.load("banner", "top", extra);
        idle();
        // setCustomProperties is forwarded every time. Only two loads reach next: the interstitial
        // load and the banner load at level 5.
        assertEquals(Arrays.asList("setCustomProperties:{level=2}", "load:interstitial,levelEnd,{}",
                "setCustomProperties:{level=5}", "load:banner,top,{}", "setCustomProperties:{level=null}"), next.calls);
        // There is one loadStarted event per suppressed banner load: one at level 2 and one after
        // level was unset.
        assertEquals(Arrays.asList("loadStarted top Load suppressed", "loadStarted top Load suppressed"), next.events);
    }

    @Test
    public void disabledRulesPassEveryCallStraightOn() throws Exception {
        SuppressionRulesProxy srp = proxy("{\"disabled\":{\"suppressionRules\":true},"
                + "\"suppressionRules\":{\"interstitial\":{\"canShowAd\":[\"false\"]}}}");
        srp.show("interstitial", "levelEnd", extra);
        idle();
        // Setting disabled.suppressionRules to true bypasses the rules, so the show goes through
        // even though canShowAd is "false".
        assertEquals(Arrays.asList("show:interstitial,levelEnd,{}"), next.calls);
        assertEquals(Collections.emptyList(), next.events);
    }
}
