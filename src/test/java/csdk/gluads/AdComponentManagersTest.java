/*
 * Checks each ad component manager on its own, without the factory. Each test builds a manager
 * from a placement map, a KillSwitch whose futures decide whether MoPub and AdMob may load, and
 * debug and custom settings. It points the manager at the Events recorder, then drives load and
 * show, calling idle() so the looper delivers the delayed answers. Events turns placement events
 * into short strings and keeps rewards apart, so the checks compare ordered lists. The shared
 * killSwitch enables both networks in setUp; the kill-switch test builds its own.
 */
package csdk.gluads;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.mobileads.MoPubRewardedVideos;

import csdk.gluads.admob.AdMobInterstitialManager;
import csdk.gluads.admob.AdMobRewardedInterstitialManager;
import csdk.gluads.impl.DisabledException;
import csdk.gluads.mopub.MoPubBannerManager;
import csdk.gluads.mopub.MoPubInterstitialManager;
import csdk.gluads.mopub.MoPubRewardedInterstitialManager;
import csdk.gluads.util.Futures;
import csdk.gluads.util.JsonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static csdk.gluads.GluAdsFactoryTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The component managers' own rules (kill switch, rewards and GEMS user data, frequency caps, AdMob's privacy options), over the network stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdComponentManagersTest {
    private Activity activity;
    private Callable<Activity> getter;
    /**
     * JUnit makes a new test instance for each test method, so this recorder and the kill switch
     * start empty every time.
     */
    private final Events rec = new Events();
    private final KillSwitch killSwitch = new KillSwitch();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the managers get a live
        // activity from the getter.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The lambda reads the field when it is called, so it returns whatever setUp stored last.
        getter = () -> activity;
        // A successful future is what lets a manager load; the pending and failed cases are
        // covered in killSwitchStopsLoads.
        killSwitch.moPubEnabled = Futures.successful("moPub");
        killSwitch.adMobEnabled = Futures.successful("adMob");
    }

    @Test
    public void killSwitchStopsLoads() {
        KillSwitch off = new KillSwitch();
        // An unfinished future is enough to stop the MoPub managers, as the assertion below shows:
        // their loads end with the kill-switch error, not with a wait.
        off.moPubEnabled = Futures.settable(); // MoPub still starting
        // A failed future with DisabledException stops both AdMob managers the same way.
        off.adMobEnabled = Futures.failed(new DisabledException());
        // Three MoPub managers, then two AdMob ones; every one of them gets the same `off` switch.
        List<IAdvertising> managers = Arrays.asList(
                new MoPubInterstitialManager(getter, map(), "int-default", off, new DebugSettings(), new CustomSettings(), false),
                new MoPubRewardedInterstitialManager(getter, map(), "rv-off", off, new DebugSettings(), new CustomSettings(), rewards("*", "gems", 5), null, false, false),
                new MoPubBannerManager(getter, map(), "banner-default", 50, off, new DebugSettings(), new CustomSettings(), false),
                new AdMobInterstitialManager(getter, map(), "am-int", off, new DebugSettings(), new CustomSettings()),
                new AdMobRewardedInterstitialManager(getter, map(), "am-rv", off, new DebugSettings(), new CustomSettings(), rewards("*", "gems", 5), false));
        // Matched by index with managers: entry i is the ad type passed to managers.get(i).load.
        String[] types = {"interstitial", "rewardedInterstitial", "banner", "interstitial", "rewardedInterstitial"};
        for (int i = 0; i < managers.size(); i++) {
            managers.get(i).setAdvertisingListener(rec);
            managers.get(i).load(types[i], "p", null);
        }
        idle();
        // take() appends the error message, so the ad kind in each string comes from that message;
        // the rewarded managers call it "video". No loadStarted appears, so the switch is checked
        // before a load is reported as started.
        assertEquals(list("loadFinished p interstitial killswitch applied", "loadFinished p video killswitch applied",
                "loadFinished p banner killswitch applied", "loadFinished p interstitial killswitch applied",
                "loadFinished p video killswitch applied"), rec.take());
    }

    @Test
    public void moPubRewardedRewardsAndUserData() throws Exception {
        // The frequency argument is null, so no cap applies; the rewards map grants 5 gems for
        // placement "*".
        IAdvertising ads = new MoPubRewardedInterstitialManager(getter, map(), "rv-default", killSwitch, new DebugSettings(),
                new CustomSettings(), rewards("*", "gems", 5), null, true, true);
        ads.setAdvertisingListener(rec);
        // Set before the load; the custom data checked below then holds a fixed encoded string
        // under "sdkData" and only the level key under "customData".
        ads.internal_setGemsData("{\"playerId\":\"p1\",\"level\":3}", null);
        ads.load("rewardedInterstitial", "*", null);
        idle();
        ads.show("rewardedInterstitial", "*", null);
        idle();
        // Placement events come as load and show pairs; the reward arrives through
        // onRewardReceived, so it is checked apart.
        assertEquals(list("loadStarted *", "loadFinished *", "showStarted *", "showFinished *"), rec.take());
        assertEquals(1, rec.rewards.size());
        Reward reward = rec.rewards.get(0);
        // Item and amount come from the rewards map, while the network and ad type, left null
        // there, come from the manager.
        assertEquals(Arrays.asList("*", "moPub", "rewardedInterstitial", "gems", 5),
                Arrays.asList(reward.placement, reward.mediationNetwork, reward.advertisementType, reward.item, reward.amount));
        // Reads, as JSON, the last custom data string handed to MoPubRewardedVideos.
        Map<String, Object> customData = JsonUtil.parseJsonObject(MoPubRewardedVideos.lastCustomData);
        assertEquals("eyJwbGF5ZXJJZCI6InAxIn0=", customData.get("sdkData"));
        assertEquals("{\"level\":3}", customData.get("customData"));

        // After this update, "bonus" resolves to 20 coins and "other" gets no reward at all.
        ads.internal_updateRewardList(rewards("bonus", "coins", 20));
        assertEquals("coins", ads.getReward("rewardedInterstitial", "bonus").item);
        assertEquals(20, ads.getReward("rewardedInterstitial", "bonus").amount);
        assertNull(ads.getReward("rewardedInterstitial", "other"));
    }

    @Test
    public void moPubRewardedFrequencyCap() {
        // A cap of 1 for placement "*": the loop below shows one ad and then refuses the second
        // show.
        IAdvertising ads = new MoPubRewardedInterstitialManager(getter, map(), "rv-capped", killSwitch, new DebugSettings(),
                new CustomSettings(), rewards("*", "gems", 5), Collections.<String, Object>singletonMap("*", 1), false, false);
        ads.setAdvertisingListener(rec);
        // With no GEMS data set, the custom data given to MoPub at the end is just this id.
        ads.setUserIdentifier("user-1", null);
        for (int i = 0; i < 3; i++) {
            // Before the third round the cap for "*" is raised to 2; the update map nests
            // placement caps under the ad type.
            if (i == 2) {
                ads.internal_updateAdsFrequency(Collections.<String, Object>singletonMap("rewardedInterstitial", Collections.singletonMap("*", 2)));
            }
            ads.load("rewardedInterstitial", "*", null);
            idle();
            // Drops the load events, so each round compares only what the show produced.
            rec.take();
            ads.show("rewardedInterstitial", "*", null);
            idle();
            // Trace: round 0 shows (1 of a cap of 1); round 1 gets showStarted with the cap error
            // and no showFinished; round 2 shows again under the raised cap of 2.
            assertEquals(i == 1 ? list("showStarted * Frequency cap reached") : list("showStarted *", "showFinished *"), rec.take());
        }
        assertEquals("user-1", MoPubRewardedVideos.lastCustomData);
    }

    @Test
    public void adMobInterstitialWithPrivacyOptions() {
        CustomSettings customSettings = new CustomSettings();
        // The "npa" entry is expected back in the AdMobAdapter network extras of the ad request,
        // as the last assertion checks.
        customSettings.adMobPrivacyOptionsBundle = new Bundle();
        customSettings.adMobPrivacyOptionsBundle.putString("npa", "1");
        // Only "levelEnd" is mapped and the default ad unit is null, so loading "foo" fails with
        // "No mapping for foo.".
        IAdvertising ads = new AdMobInterstitialManager(getter, map("levelEnd", "am-levelEnd"), null, killSwitch,
                new DebugSettings(), customSettings);
        ads.setAdvertisingListener(rec);
        // These three calls run before any looper run: the unmapped load fails at once, and the
        // show before any load reports "Not ready".
        ads.load("interstitial", "foo", null);
        ads.show("interstitial", "levelEnd", null);
        ads.load("interstitial", "levelEnd", null);
        idle();
        ads.show("interstitial", "levelEnd", null);
        idle();
        // Index 5 is showFinished, whose extra map names the network. It is read before take()
        // clears the list.
        assertEquals("adMob", rec.events.get(5).extra.get("mediationNetwork"));
        assertEquals(list("loadStarted foo No mapping for foo.", "showStarted levelEnd Not ready", "loadStarted levelEnd",
                "loadFinished levelEnd", "showStarted levelEnd", "showFinished levelEnd"), rec.take());
        // The ad unit comes from the placement map entry for "levelEnd".
        assertEquals("am-levelEnd", InterstitialAd.lastLoadedAdUnitId);
        assertEquals("1", InterstitialAd.lastRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    /**
     * Builds a map from alternating key and value arguments; map() with no arguments gives an
     * empty map, so every placement is unmapped.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Builds a single-entry map whose Reward leaves the network and ad type null.
     */
    private static Map<String, Reward> rewards(String placement, String item, int amount) {
        return Collections.singletonMap(placement, new Reward(placement, null, null, item, amount));
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    /** Keeps every event and reward; take() gives the events as "status placement [error]" and forgets them. */
    private static class Events implements IAdvertisingListener {
        /**
         * Kept in arrival order, which is the order the assertions compare.
         */
        final List<PlacementEvent> events = new ArrayList<>();
        final List<Reward> rewards = new ArrayList<>();

        @Override
        public void onPlacementEvent(PlacementEvent event) {
            events.add(event);
        }

        @Override
        public void onRewardReceived(Reward reward) {
            rewards.add(reward);
        }

        @Override
        public void onCustomActionReceived(CustomAction customAction) {
        }

        List<String> take() {
            List<String> out = new ArrayList<>();
            for (PlacementEvent e : events) {
                // An event without an error adds nothing after the placement, so "loadStarted *"
                // means no error.
                out.add(e.status + " " + e.placement + (e.error != null ? " " + e.error.getMessage() : ""));
            }
            events.clear();
            return out;
        }
    }
}
