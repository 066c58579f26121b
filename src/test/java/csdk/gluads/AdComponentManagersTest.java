package csdk.gluads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import csdk.gluads.admob.AdMobInterstitialManager;
import csdk.gluads.admob.AdMobRewardedInterstitialManager;
import csdk.gluads.impl.DisabledException;
import csdk.gluads.mopub.MoPubBannerManager;
import csdk.gluads.mopub.MoPubInterstitialManager;
import csdk.gluads.mopub.MoPubRewardedInterstitialManager;
import csdk.gluads.tapjoy.TapjoyConnectState;
import csdk.gluads.tapjoy.TapjoyOfferWallManager;
import csdk.gluads.tapjoy.TapjoySurveyWallManager;
import csdk.gluads.util.Futures;
import csdk.gluads.util.JsonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The eight component managers, each built as GluAdsFactory builds it, over the network stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdComponentManagersTest {
    private Activity activity;
    private Callable<Activity> getter;
    private final Events rec = new Events();
    private final KillSwitch killSwitch = new KillSwitch();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        getter = () -> activity;
        killSwitch.moPubEnabled = Futures.successful("moPub");
        killSwitch.adMobEnabled = Futures.successful("adMob");
    }

    @After
    public void tearDown() {
        MoPubInterstitial.failLoads = false;
    }

    @Test
    public void moPubInterstitial() {
        IAdvertising ads = new MoPubInterstitialManager(getter, map("levelEnd", "int-levelEnd"), "int-default",
                killSwitch, new DebugSettings(), new CustomSettings(), true);
        ads.setAdvertisingListener(rec);
        ads.show("interstitial", "levelEnd", null);
        assertEquals(list("showStarted levelEnd Not ready"), rec.take());

        ads.load("interstitial", "levelEnd", new HashMap<>());
        idle();
        assertEquals("int-levelEnd", MoPubInterstitial.lastLoadedAdUnitId);
        assertEquals(list("loadStarted levelEnd", "loadFinished levelEnd"), rec.take());
        assertTrue(ads.isLoaded("interstitial", "levelEnd", null));
        ads.show("interstitial", "levelEnd", null);
        idle();
        assertEquals(list("showStarted levelEnd", "showFinished levelEnd"), rec.take());
        assertEquals("moPub", rec.events.get(0).extra.get("mediationNetwork"));
        assertEquals(0.0, rec.events.get(0).extra.get("publisher_revenue"));

        MoPubInterstitial.failLoads = true;
        ads.load("interstitial", "foo", null);
        idle();
        assertEquals("int-default", MoPubInterstitial.lastLoadedAdUnitId);
        assertEquals(list("loadStarted foo", "loadFinished foo Failed to load ad: No ads found."), rec.take());
        assertFalse(ads.isLoaded("interstitial", "foo", null));
    }

    @Test
    public void killSwitchStopsLoads() {
        KillSwitch off = new KillSwitch();
        off.moPubEnabled = Futures.settable(); // MoPub still starting
        off.adMobEnabled = Futures.failed(new DisabledException());
        List<IAdvertising> managers = Arrays.asList(
                new MoPubInterstitialManager(getter, map(), "int-default", off, new DebugSettings(), new CustomSettings(), false),
                new MoPubRewardedInterstitialManager(getter, map(), "rv-off", off, new DebugSettings(), new CustomSettings(), rewards("*", "gems", 5), null, false, false),
                new MoPubBannerManager(getter, map(), "banner-default", 50, off, new DebugSettings(), new CustomSettings(), false),
                new AdMobInterstitialManager(getter, map(), "am-int", off, new DebugSettings(), new CustomSettings()),
                new AdMobRewardedInterstitialManager(getter, map(), "am-rv", off, new DebugSettings(), new CustomSettings(), rewards("*", "gems", 5), false));
        String[] types = {"interstitial", "rewardedInterstitial", "banner", "interstitial", "rewardedInterstitial"};
        for (int i = 0; i < managers.size(); i++) {
            managers.get(i).setAdvertisingListener(rec);
            managers.get(i).load(types[i], "p", null);
        }
        idle();
        assertEquals(list("loadFinished p interstitial killswitch applied", "loadFinished p video killswitch applied",
                "loadFinished p banner killswitch applied", "loadFinished p interstitial killswitch applied",
                "loadFinished p video killswitch applied"), rec.take());
    }

    @Test
    public void moPubRewardedRewardsAndUserData() throws Exception {
        IAdvertising ads = new MoPubRewardedInterstitialManager(getter, map(), "rv-default", killSwitch, new DebugSettings(),
                new CustomSettings(), rewards("*", "gems", 5), null, true, true);
        ads.setAdvertisingListener(rec);
        ads.internal_setGemsData("{\"playerId\":\"p1\",\"level\":3}", null);
        ads.load("rewardedInterstitial", "*", null);
        idle();
        ads.show("rewardedInterstitial", "*", null);
        idle();
        assertEquals(list("loadStarted *", "loadFinished *", "showStarted *", "showFinished *"), rec.take());
        assertEquals(1, rec.rewards.size());
        Reward reward = rec.rewards.get(0);
        assertEquals(Arrays.asList("*", "moPub", "rewardedInterstitial", "gems", 5),
                Arrays.asList(reward.placement, reward.mediationNetwork, reward.advertisementType, reward.item, reward.amount));
        Map<String, Object> customData = JsonUtil.parseJsonObject(MoPubRewardedVideos.lastCustomData);
        assertEquals("eyJwbGF5ZXJJZCI6InAxIn0=", customData.get("sdkData"));
        assertEquals("{\"level\":3}", customData.get("customData"));

        ads.internal_updateRewardList(rewards("bonus", "coins", 20));
        assertEquals("coins", ads.getReward("rewardedInterstitial", "bonus").item);
        assertEquals(20, ads.getReward("rewardedInterstitial", "bonus").amount);
        assertNull(ads.getReward("rewardedInterstitial", "other"));
    }

    @Test
    public void moPubRewardedFrequencyCap() {
        IAdvertising ads = new MoPubRewardedInterstitialManager(getter, map(), "rv-capped", killSwitch, new DebugSettings(),
                new CustomSettings(), rewards("*", "gems", 5), Collections.<String, Object>singletonMap("*", 1), false, false);
        ads.setAdvertisingListener(rec);
        ads.setUserIdentifier("user-1", null);
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                ads.internal_updateAdsFrequency(Collections.<String, Object>singletonMap("*", 2));
            }
            ads.load("rewardedInterstitial", "*", null);
            idle();
            rec.take();
            ads.show("rewardedInterstitial", "*", null);
            idle();
            assertEquals(i == 1 ? list("showStarted * Frequency cap reached") : list("showStarted *", "showFinished *"), rec.take());
        }
        assertEquals("user-1", MoPubRewardedVideos.lastCustomData);
    }

    @Test
    public void moPubBannerAtSlotAndDiscarded() {
        IAdvertising ads = new MoPubBannerManager(getter, map(), "banner-default", 50, killSwitch, new DebugSettings(),
                new CustomSettings(), true);
        ads.setAdvertisingListener(rec);
        ads.load("banner", "*", null);
        idle();
        Map<String, Object> extra = new HashMap<>();
        extra.put("bannerSlot", "top");
        ads.show("banner", "*", extra);
        idle();
        assertEquals(list("loadStarted *", "loadFinished *", "showStarted *", "showStarted *"), rec.take());
        assertEquals(0.0, rec.events.get(3).extra.get("publisher_revenue"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(banner instanceof MoPubView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(50, params.height);
        assertEquals(Gravity.TOP, params.gravity & Gravity.VERTICAL_GRAVITY_MASK);

        ads.discard("banner", "*", null);
        idle();
        assertEquals(null, banner.getParent());
        assertEquals(list("showFinished *"), rec.take());
        assertFalse(ads.isLoaded("banner", "*", null));
    }

    @Test
    public void adMobInterstitialWithPrivacyOptions() {
        CustomSettings customSettings = new CustomSettings();
        customSettings.adMobPrivacyOptionsBundle = new Bundle();
        customSettings.adMobPrivacyOptionsBundle.putString("npa", "1");
        IAdvertising ads = new AdMobInterstitialManager(getter, map("levelEnd", "am-levelEnd"), null, killSwitch,
                new DebugSettings(), customSettings);
        ads.setAdvertisingListener(rec);
        ads.load("interstitial", "foo", null);
        ads.show("interstitial", "levelEnd", null);
        ads.load("interstitial", "levelEnd", null);
        idle();
        ads.show("interstitial", "levelEnd", null);
        idle();
        assertEquals(list("loadStarted foo No mapping for foo.", "showStarted levelEnd Not ready", "loadStarted levelEnd",
                "loadFinished levelEnd", "showStarted levelEnd", "showFinished levelEnd"), rec.take());
        assertEquals("adMob", rec.events.get(5).extra.get("mediationNetwork"));
        assertEquals("am-levelEnd", InterstitialAd.lastLoadedAdUnitId);
        assertEquals("1", InterstitialAd.lastRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void adMobRewarded() {
        IAdvertising ads = new AdMobRewardedInterstitialManager(getter, map(), "am-rv", killSwitch, new DebugSettings(),
                new CustomSettings(), rewards("*", "gems", 5), false);
        ads.setAdvertisingListener(rec);
        ads.setUserIdentifier("user-1", null);
        ads.load("rewardedInterstitial", "bonus", null);
        idle();
        ads.show("rewardedInterstitial", "bonus", null);
        idle();
        assertEquals(list("loadStarted bonus", "loadFinished bonus", "showStarted bonus", "showFinished bonus"), rec.take());
        assertEquals(Arrays.asList("bonus", "adMob", "gems", 5), Arrays.asList(rec.rewards.get(0).placement,
                rec.rewards.get(0).mediationNetwork, rec.rewards.get(0).item, rec.rewards.get(0).amount));
        assertEquals("user-1", RewardedAd.lastShown.getServerSideVerificationOptions().getUserId());
        assertFalse(ads.isLoaded("rewardedInterstitial", "bonus", null));
    }

    @Test
    public void offerWallShownAfterTapjoyConnects() {
        Tapjoy.failConnect = true; // starts disconnected
        connectTapjoy(new TapjoyConnectState());
        idle();
        Tapjoy.failConnect = false;
        LoadingScreen loadingScreen = new LoadingScreen();
        loadingScreen.initialize(activity);
        TapjoyConnectState state = new TapjoyConnectState();
        TapjoyOfferWallManager ads = new TapjoyOfferWallManager(getter, map(), "tj-offerwall", loadingScreen);
        state.setListener(ads);
        ads.setAdvertisingListener(rec);
        state.set(true);
        ads.show("offerWall", "*", new HashMap<>());
        assertTrue(loadingScreen.isShowing());
        assertEquals(list(), rec.take());

        connectTapjoy(state);
        idle();
        assertFalse(loadingScreen.isShowing());
        assertEquals("tj-offerwall", TJPlacement.lastShown);
        assertEquals(list("showStarted *", "showFinished *"), rec.take());
    }

    @Test
    public void surveyWallOverTapjoy() {
        connectTapjoy(new TapjoyConnectState());
        idle();
        LoadingScreen loadingScreen = new LoadingScreen();
        loadingScreen.initialize(activity);
        IAdvertising ads = new TapjoySurveyWallManager(getter, map(), "tj-survey", loadingScreen);
        ads.setAdvertisingListener(rec);
        ads.load("surveyWall", "*", null);
        ads.internal_setGemsData("{\"playerId\":\"p1\"}", null);
        assertEquals("eyJwbGF5ZXJJZCI6InAxIn0=", Tapjoy.userId);
        ads.load("surveyWall", "*", null);
        idle();
        ads.show("surveyWall", "*", null);
        assertTrue(loadingScreen.isShowing());
        idle();
        assertFalse(loadingScreen.isShowing());
        assertEquals("tj-survey", TJPlacement.lastShown);
        assertEquals(list("loadStarted * UserId is empty.", "loadStarted *", "loadFinished *", "showStarted *",
                "showFinished *"), rec.take());
    }

    private static void connectTapjoy(TapjoyConnectState state) {
        Tapjoy.connect(null, "tj-key", new Hashtable<String, Object>(), new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                state.set(false);
            }

            @Override
            public void onConnectFailure() {
                state.set(false);
            }
        });
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    private static Map<String, Reward> rewards(String placement, String item, int amount) {
        return Collections.singletonMap(placement, new Reward(placement, null, null, item, amount));
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    /** Keeps every event and reward; take() gives the events as "status placement [error]" and forgets them. */
    private static class Events implements IAdvertisingListener {
        final List<PlacementEvent> events = new ArrayList<>();
        final List<Reward> rewards = new ArrayList<>();
        private int taken;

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
            if (taken > 0) {
                events.subList(0, taken).clear();
            }
            List<String> out = new ArrayList<>();
            for (PlacementEvent e : events) {
                out.add(e.status + " " + e.placement + (e.error != null ? " " + e.error.getMessage() : ""));
            }
            taken = events.size();
            return out;
        }
    }
}
