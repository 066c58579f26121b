/*
 * Drives AdvertisingImpl wired as in production: the component managers are Recorder proxies, the
 * game listener is a Recorder, and a BusLog records what is published on the event channels. The
 * tests cover three things: how initialization waits for a privacy report from every ad network,
 * how placement events and rewards are forwarded to both the bus and the game, and how a
 * show-when-ready request ends after a failed load. Broadcasts and posted work are delivered only
 * when idle drains the main looper.
 */
package csdk.gluads.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import csdk.gluads.BusLog;
import csdk.gluads.Consts;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Recorder;
import csdk.gluads.Reward;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.broadcastmanager.GluBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingImplTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Built on the two channel names whose traffic bus.actions() and bus.data() read back.
     * tearDown closes it so it does not outlive the test.
     */
    private final BusLog bus = new BusLog("#csdk.gluAds.evt", "#sdk.evt");
    private final Recorder wall = new Recorder(), rewarded = new Recorder(), game = new Recorder();
    private final List<String> privacy = new ArrayList<>();

    @After
    public void tearDown() {
        bus.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As GluAdsFactory joins them: the managers under AdvertisingImpl, the bus handler, the game's listener. */
    private AdvertisingImpl build() {
        AdvertisingImpl ai = new AdvertisingImpl(GluBroadcastManager.getInstance(ctx));
        Map<String, csdk.gluads.IAdvertising> handlers = new HashMap<>();
        handlers.put("surveyWall", wall.advertising);
        handlers.put("rewardedInterstitial", rewarded.advertising);
        ai.setComponentHandlers(handlers);
        GluAdsEventHandler eh = GluAdsEventHandler.subscribe(GluEventBus.SHARED, GluEventBus.GLOBAL_TOKEN, ai);
        // initialize gets three things: the init callback, which passes onInit to the handler, the
        // destroy callback, and the handler itself. As the first test shows, the init callback
        // fires only once every network's privacy stage is in.
        ai.initialize(() -> eh.onInit("1.17.0-5c8b6f8", null), eh::onDestroy, eh);
        ai.setAdvertisingListener(game.listener);
        return ai;
    }

    private void report(AdvertisingImpl ai, String network) {
        // Reports the network's privacy stage as "added". The callback logs any later privacy
        // update for that network as "network gdprApplies hasConsent", and idle then delivers the
        // broadcast.
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(ctx, network, "added",
                s -> privacy.add(network + " " + s.gdprApplies + " " + s.hasConsent), ai);
        idle();
    }

    @Test
    public void initWaitsForEveryNetworksPrivacyStage() {
        AdvertisingImpl ai = new AdvertisingImpl(GluBroadcastManager.getInstance(ctx));
        ai.setComponentHandlers(new HashMap<>());
        int[] inits = {0};
        ai.initialize(() -> inits[0]++, null, null);
        String[] networks = Consts.SDK_ARRAY_AD_NETWORKS;
        for (int i = 0; i < networks.length - 1; i++) {
            report(ai, networks[i]);
        }
        // With one network still unreported, the init callback has not run.
        assertEquals(0, inits[0]);
        try {
            ai.internal_updatePrivacyStatus(new PrivacyStatus(true, false, false, false));
            fail();
        } catch (UnsupportedOperationException e) {
            // The expected message names the one network not yet reported, which is the last entry
            // of SDK_ARRAY_AD_NETWORKS.
            assertEquals("Not all privacy status have been collected: unityAds uninitialzed ", e.getMessage());
        }
        assertTrue(privacy.isEmpty());

        report(ai, networks[networks.length - 1]);
        report(ai, networks[0]);
        // Reporting the first network a second time does not run the init callback again, so it
        // has run exactly once.
        assertEquals(1, inits[0]);
        ai.internal_updatePrivacyStatus(new PrivacyStatus(true, false, false, false));
        // Now the update reaches one callback per network. moPub shows gdprApplies true and
        // hasConsent false, taken from the status passed in.
        assertEquals(networks.length, privacy.size());
        assertTrue(privacy.contains("moPub true false"));
    }

    private static Map<String, Object> extra() {
        Map<String, Object> extra = new HashMap<>();
        extra.put("mediationNetwork", "tapResearch");
        return extra;
    }

    @Test
    public void placementEventsAndRewardsReachTheBusAndTheListener() {
        AdvertisingImpl ai = build();
        // Broadcasting tapResearch as the network is what makes "network" read tapResearch in the
        // bus data below.
        AdvertisingUtil.broadcastNetworkIntent(ctx, "tapResearch");
        idle();
        ai.onPlacementEvent(new PlacementEvent("surveyWall", "lobby", "showStarted", null, extra()));
        ai.onPlacementEvent(new PlacementEvent("surveyWall", "lobby", "showFinished", null, extra()));
        Map<String, Object> later = extra();
        ai.onPlacementEvent(new PlacementEvent("surveyWall", "lobby", "showStarted", new Exception("Not ready"), later));
        // The failed show reaches the game but is not published to the bus, and its extra map is
        // left untouched.
        assertFalse(later.containsKey("servedByAdNetwork"));
        ai.onRewardReceived(new Reward("lv", "moPub", "rewardedInterstitial", "gems", 5));

        assertEquals(Arrays.asList("advertisementShown", "advertisementDismissed", "rewardReceived"), bus.actions());
        Map<String, Object> shown = bus.data("advertisementShown");
        assertEquals("tapResearch", shown.get("network"));
        assertEquals("surveyWall", shown.get("adType"));
        // The shown event's extra swaps mediationNetwork for servedByAdNetwork, while the
        // dismissed event's extra comes out empty.
        assertEquals("{servedByAdNetwork=tapResearch}", shown.get("extra").toString());
        assertEquals("{}", bus.data("advertisementDismissed").get("extra").toString());
        assertEquals(5, bus.data("rewardReceived").get("amount"));
        assertEquals(Arrays.asList("showStarted lobby null", "showFinished lobby null", "showStarted lobby Not ready", "reward gems 5"), game.events);
        ai.destroy();
    }

    @Test
    public void showWhenReadyEndsWithAFailedLoad() {
        AdvertisingImpl ai = build();
        BusLog.publish("#csdk.gluAds", "rewardedInterstitialPreLoad", Map.of("placement", "bonus"));
        BusLog.publish("#csdk.gluAds", "rewardedInterstitialShowWhenReady", Map.of("placement", "bonus"));
        ai.onPlacementEvent(new PlacementEvent("rewardedInterstitial", "bonus", "loadFinished", new Exception("No fill"), null));
        // A later preload that succeeds is not shown unasked.
        BusLog.publish("#csdk.gluAds", "rewardedInterstitialPreLoad", Map.of("placement", "bonus"));
        ai.onPlacementEvent(new PlacementEvent("rewardedInterstitial", "bonus", "loadFinished", null, null));
        // Both loads went to the rewarded manager, yet no show followed. The failed load ended the
        // show-when-ready request, so the later successful load only publishes
        // advertisementLoaded.
        assertEquals(Arrays.asList("load:rewardedInterstitial,bonus,null", "load:rewardedInterstitial,bonus,null"),
                rewarded.calls.subList(rewarded.calls.size() - 2, rewarded.calls.size()));
        assertEquals(Arrays.asList("advertisementFailedToLoad", "advertisementLoaded"), bus.actions());
        ai.destroy();
    }
}
