/*
 * Runs the whole ads start-up through GluAdsFactory under Robolectric. Each test creates the ads
 * from a JSON config; they are built off the main thread and take over the calls made meanwhile.
 * The test publishes and records bus events through BusLog, collects each network's privacy-stage
 * broadcasts from LocalBroadcastManager, and records what reaches the game's listener. The wait
 * helpers alternate sleeping with running the main looper, because the built ads work on both
 * threads. tearDown publishes the lifecycle destroy so one test's ads stop answering, then removes
 * the receiver and the bus subscription.
 */
package csdk.gluads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adcolony.sdk.AdColony;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.fenlania.sdk.TapResearch;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ironsource.mediationsdk.IronSource;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubView;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.player.UnityPlayer;

import csdk.gluads.util.Futures;
import csdk.gluads.util.JsonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** The ads as Unity's C# side starts them: new GluAdsFactory().createAdvertising(activityGetter, json, runtimeConfig). */
@RunWith(RobolectricTestRunner.class)
public class GluAdsFactoryTest {
    /**
     * Base config. "disabled.configUpdate" lets the start use this JSON without waiting for a
     * config over the bus; cfg("") removes it, and the start then waits. components picks a
     * network for each ad type. The one suppression rule allows an interstitial only 60000 ms
     * after the last one was dismissed.
     */
    static final String CFG = "{\"csdk\":{\"gluAds\":{"
            + "\"disabled\":{\"configUpdate\":true},"
            + "\"components\":{\"interstitial\":\"moPub\",\"rewardedInterstitial\":\"moPub\",\"banner\":\"moPub\","
            + "\"offerWall\":\"tapjoy\",\"surveyWall\":\"tapResearch\"},"
            + "\"moPub\":{\"interstitialPlacementMapping\":{\"*\":\"int-default\",\"levelEnd\":\"int-levelEnd\"},"
            + "\"rewardedInterstitialPlacementMapping\":{\"*\":\"rv-default\"},"
            + "\"bannerPlacementMapping\":{\"*\":\"banner-default\"},"
            + "\"rewards\":{\"*\":{\"item\":\"gems\",\"amount\":5}}},"
            + "\"tapjoy\":{\"sdkKey\":\"tj-key\",\"offerWallPlacementMapping\":{\"*\":\"tj-offerwall\"}},"
            + "\"tapResearch\":{\"apiToken\":\"tr-token\",\"surveyWallPlacementMapping\":{\"*\":\"tr-placement\"}},"
            + "\"adColony\":{\"appId\":\"ac-app\",\"zoneIds\":[\"z1\"]},"
            + "\"ironSource\":{\"appKey\":\"is-key\"},\"mintegral\":{\"appId\":\"mi-id\",\"appKey\":\"mi-key\"},"
            + "\"unityAds\":{\"gameId\":\"ua-game\"},\"appLovin\":{\"sdkKey\":\"al-key\"},"
            + "\"suppressionRules\":{\"interstitial\":{\"canShowAd\":[\"${currentTimeInMs} - ${lastAdDismissedTimeInMs} >= 60000\"]}}"
            + "}}}";

    private Activity activity;
    /**
     * A field initializer, so it subscribes before setUp runs and catches the first events the ads
     * publish.
     */
    private final BusLog bus = new BusLog("#sdk.evt", "#csdk.gluAds.evt");
    /**
     * Its events are strings of status, placement and error message, with null when there is no
     * error, plus "reward item amount" entries.
     */
    private final Recorder game = new Recorder();
    private final List<String> stages = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records actions of the form privacy.stage.<stage>.<network>, in the order they arrive.
     */
    private final BroadcastReceiver stageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stages.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        // The tests expect this launch to set UnityPlayer.currentActivity, which the next line and
        // every activity getter here read.
        Robolectric.buildActivity(UnityLauncherActivity.class).setup();
        activity = UnityPlayer.currentActivity;
        IntentFilter filter = new IntentFilter();
        // Registers one action per stage and network in Consts.SDK_ARRAY_AD_NETWORKS; stages other
        // than added, disabled and unsupported are not recorded.
        for (String network : Consts.SDK_ARRAY_AD_NETWORKS) {
            for (String stage : new String[]{"added", "disabled", "unsupported"}) {
                filter.addAction("privacy.stage." + stage + "." + network);
            }
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(stageReceiver, filter);
    }

    @After
    public void tearDown() {
        // Destroy stops the ads built in this test; busControl shows that a load after destroy
        // gets no events.
        BusLog.publish("#eb.lifecycle", "destroy", null);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(stageReceiver);
        bus.close();
    }

    /** Runs the main looper, its clock stepped past the ad stand-ins' answer to a load (100 ms). */
    static void idle() {
        // idleFor moves the looper's clock ahead and runs every task due by then, so a load and
        // its delayed answer both land in one call. A plain idle() leaves the answer pending,
        // which showWhenReady relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Until the returned object hands the calls made meanwhile over to the built ads (delegateTo); the main looper is not run. */
    private static void awaitHandOver(IAdvertising ads) throws Exception {
        // Reads the private mDelegate field by reflection; null means the build has not handed
        // over yet.
        Field delegate = ads.getClass().getDeclaredField("mDelegate");
        delegate.setAccessible(true);
        // Polls up to 500 times at 20 ms, about 10 seconds, then fails.
        for (int i = 0; i < 500; i++) {
            synchronized (ads) {
                if (delegate.get(ads) != null) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("no hand-over");
    }

    /** Starts the ads as the C# side does, then runs the main looper until GluAds reports initialized. */
    private IAdvertising start(String config) throws InterruptedException {
        IAdvertising ads = new GluAdsFactory().createAdvertising(() -> UnityPlayer.currentActivity, config, null);
        ads.setAdvertisingListener(game.listener);
        awaitInitialized(ads);
        return ads;
    }

    /** Until GluAds reports initialized, then asks for its configs, and the returned object hands calls on (its reward is known then). */
    private void awaitInitialized(IAdvertising ads) throws InterruptedException {
        // Stops once the frequency config request has been published and the reward for "*" is
        // readable, or after 500 rounds. Each round sleeps so the build thread can go on, then
        // runs the main looper for the work it posted.
        for (int i = 0; i < 500 && (bus.data("frequencyConfigRequested") == null || ads.getReward("rewardedInterstitial", "*") == null); i++) {
            Thread.sleep(20);
            idle();
        }
        // If initialized was never published, data() returns null and this line throws instead of
        // asserting.
        assertEquals("1.17.0-5c8b6f8", bus.data("initialized").get("version"));
        // One more looper run for the work posted after the last check.
        idle();
    }

    /** The C# side's rewardedInterstitialShowWhenReady: the loading screen is up until the network answers the load and the ad shows. */
    private static void showWhenReady(String placement) {
        BusLog.publish("#csdk.gluAds", "rewardedInterstitialShowWhenReady", Map.of("placement", placement));
        shadowOf(Looper.getMainLooper()).idle(); // before the network answers the load
        // A plain idle() runs only what is due now, so the load is still pending and the dialog is
        // up; the 100 ms step that follows brings the answer and the show, and the dialog closes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static String cfg(String gluAdsKeys) {
        // Replaces the disabled block, trailing comma included, with the given keys. cfg("") drops
        // it, so the start asks for a config on the bus.
        return CFG.replace("\"disabled\":{\"configUpdate\":true},", gluAdsKeys);
    }

    @Test
    public void startSetsUpTheNetworksAndReplaysQueuedCalls() throws Exception {
        // Both calls below are made before the ads are built and run after the hand-over; the GEMS
        // data is why this survey-wall load succeeds without setUserID.
        IAdvertising ads = new GluAdsFactory().createAdvertising(() -> UnityPlayer.currentActivity, CFG, null);
        ads.setAdvertisingListener(game.listener);
        ads.internal_setGemsData("{\"playerId\":\"p1\"}", null);
        ads.load("surveyWall", "*", new HashMap<>());
        awaitInitialized(ads);

        List<String> expected = new ArrayList<>();
        for (String network : new String[]{"moPub", "facebookAudienceNetwork", "adMob", "adColony", "ironSource",
                "mintegral", "unityAds", "tapjoy", "tapResearch", "appLovin"}) {
            // TapResearch alone reports "unsupported" and every other network reports "added"; the
            // list must match in this exact order.
            expected.add("privacy.stage." + (network.equals("tapResearch") ? "unsupported." : "added.") + network);
        }
        assertEquals(expected, stages);
        // advertisementLoaded comes from the queued survey-wall load, after the three start-up
        // reports.
        assertEquals(Arrays.asList("initialized", "rewardConfigRequested", "frequencyConfigRequested",
                "advertisementLoaded"), bus.actions());
        assertEquals(Collections.singletonMap("*", Map.of("item", "gems", "amount", 5)),
                JsonUtil.parseJsonObject((String) bus.data("rewardConfigRequested").get("rewardConfig")));
        // A config with no frequency caps is sent as the empty JSON object.
        assertEquals("{}", bus.data("frequencyConfigRequested").get("frequencyConfig"));
        assertEquals(Arrays.asList("loadStarted * null", "loadFinished * null"), game.events);
        // MoPub is initialized with the ad unit of the rewarded default placement.
        assertEquals("rv-default", MoPub.getSdkConfiguration().getAdUnitId());
        assertEquals(Arrays.asList("tj-key", "ac-app", "is-key"), Arrays.asList(Tapjoy.sdkKey, AdColony.appId, IronSource.appKey));
        // No permission is asked for without requestPermission.location; compare the last test.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void interstitialIsGatedBySuppressionRules() throws Exception {
        IAdvertising ads = start(CFG);
        ads.load("interstitial", "levelEnd", new HashMap<>());
        idle();
        ads.show("interstitial", "levelEnd", new HashMap<>());
        idle();
        ads.load("interstitial", "levelEnd", new HashMap<>());
        idle();
        // The second show comes a few hundred milliseconds of looper time after the first ad was
        // dismissed, well under 60000 ms. The rule fails, so showStarted carries "Show suppressed"
        // and no showFinished or advertisementShown follows.
        ads.show("interstitial", "levelEnd", new HashMap<>());
        idle();
        assertEquals(Arrays.asList("loadStarted levelEnd null", "loadFinished levelEnd null", "showStarted levelEnd null",
                "showFinished levelEnd null", "loadStarted levelEnd null", "loadFinished levelEnd null",
                "showStarted levelEnd Show suppressed"), game.events);
        // subList(3, …) skips initialized, rewardConfigRequested and frequencyConfigRequested,
        // which the start publishes first.
        assertEquals(Arrays.asList("advertisementLoaded", "advertisementShown", "advertisementDismissed", "advertisementLoaded"),
                bus.actions().subList(3, bus.actions().size()));
        assertEquals("moPub", bus.data("advertisementShown").get("network"));
        assertEquals("interstitial", bus.data("advertisementShown").get("adType"));
    }

    @Test
    public void bannerShownAtItsSlotAndDiscarded() throws Exception {
        IAdvertising ads = start(CFG);
        ads.load("banner", "*", new HashMap<>());
        idle();
        // bannerSlot "bottom" gives bottom gravity; the test reads the banner as the last child
        // added to the content view.
        ads.show("banner", "*", new HashMap<>(Map.of("bannerSlot", "bottom")));
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        MoPubView banner = (MoPubView) content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // Only the vertical part of the gravity is compared.
        assertEquals(Arrays.asList(50, Gravity.BOTTOM), Arrays.asList(params.height, params.gravity & Gravity.VERTICAL_GRAVITY_MASK));
        ads.discard("banner", "*", null);
        idle();
        // Discard takes the view out of its parent, and no further event reaches the game.
        assertNull(banner.getParent());
        assertEquals(Arrays.asList("loadStarted * null", "loadFinished * null", "showStarted * null", "showFinished * null"),
                game.events);
    }

    @Test
    public void offerWallShownOnceTapjoyHasConnected() throws Exception {
        Tapjoy.connect(activity, "", new Hashtable<String, Object>(), new TJConnectListener() { // no key: disconnected
            public void onConnectSuccess() {
            }

            public void onConnectFailure() {
            }
        });
        idle();
        // Cleared after the earlier connect's looper run, so only the offer wall shown below can
        // set it.
        TJPlacement.lastShown = null;
        IAdvertising ads = new GluAdsFactory().createAdvertising(() -> UnityPlayer.currentActivity, CFG, null);
        ads.setAdvertisingListener(game.listener);
        // Called before the build finishes, so the returned object queues the show until the
        // hand-over.
        ads.show("offerWall", "*", new HashMap<>());
        awaitHandOver(ads); // the show is replayed before Tapjoy's connect has answered (on the main looper)
        idle();
        assertEquals("tj-offerwall", TJPlacement.lastShown);
        assertEquals(Arrays.asList("showStarted * null", "showFinished * null"), game.events);
        // getLatestDialog() would be null, and this line would throw, had no dialog been shown;
        // the dialog that was shown is closed once the wall shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void surveyWallOverTapResearchAfterTheUserIdArrivesOnTheBus() throws Exception {
        IAdvertising ads = start(CFG);
        // No user id has arrived yet, so this load fails at once with "UserId is empty.".
        ads.load("surveyWall", "*", new HashMap<>());
        BusLog.publish("#csdk.gluAds", "setUserID", Map.of("id", "{\"playerId\":\"p1\"}"));
        // setUserID is handled during publish, since TapResearch already holds the new identifier
        // with no looper run.
        assertEquals("eyJwbGF5ZXJJZCI6InAxIn0=", TapResearch.getInstance().getUniqueUserIdentifier());
        ads.load("surveyWall", "*", new HashMap<>());
        idle();
        ads.show("surveyWall", "*", new HashMap<>());
        idle();
        TapResearch.getInstance().dismissSurveyWall();
        idle();
        // The failed load gets only loadStarted with its error; the second load and the show then
        // pair up normally.
        assertEquals(Arrays.asList("loadStarted * UserId is empty.", "loadStarted * null", "loadFinished * null",
                "showStarted * null", "showFinished * null"), game.events);
        assertEquals("tapResearch", bus.data("advertisementLoaded").get("network"));
        assertEquals("surveyWall", bus.data("advertisementLoaded").get("adType"));
    }

    /** What every network was told: AdMob, IronSource (2), AppLovin (2), MoPub, AdColony, Unity Ads (2), Tapjoy. */
    private List<Object> consentInTheNetworks() {
        // gad_rdp is read with 0 as the default, so a value that was never written reads as 0.
        return Arrays.asList(activity.getPreferences(0).getInt("gad_rdp", 0), IronSource.consent, IronSource.metaData.get("do_not_sell"),
                AppLovinPrivacySettings.hasUserConsent(activity), AppLovinPrivacySettings.isDoNotSell(activity),
                MoPub.getPersonalInformationManager().canCollectPersonalInformation(), AdColony.getAppOptions().getGDPRConsentString(),
                MetaData.committed.get("gdpr.consent"), MetaData.committed.get("privacy.consent"), Tapjoy.userConsent);
    }

    @Test
    public void consentRefusedOrGivenReachesEveryNetwork() throws Exception {
        start(CFG);
        BusLog.publish("#csdk.gluAds", "updateGDPRConsentStatus",
                Map.of("gdprApplies", true, "hasConsent", false, "ccpaApplies", true, "ccpaOptOut", true));
        // Each network gets the same decision in its own form: ints, booleans, or the strings
        // "0"/"1" and "true"/"false". The do-not-sell values follow the CCPA opt-out, not the
        // consent.
        assertEquals(Arrays.asList(1, false, "true", false, true, false, "0", false, false, "0"), consentInTheNetworks());
        BusLog.publish("#csdk.gluAds", "updateGDPRConsentStatus",
                Map.of("gdprApplies", true, "hasConsent", true, "ccpaApplies", true, "ccpaOptOut", false));
        // The second update overwrites every value set by the first.
        assertEquals(Arrays.asList(0, true, "false", true, false, true, "1", true, true, "1"), consentInTheNetworks());
    }

    @Test
    public void consentBeforeEveryNetworkReportedIsRefusedAndTheBusGoesOn() throws Exception {
        MIntegralSDKFactory.missing = true; // Mintegral never reports a privacy stage
        try {
            IAdvertising ads = new GluAdsFactory().createAdvertising(() -> UnityPlayer.currentActivity, CFG, null);
            ads.setAdvertisingListener(game.listener);
            ads.load("surveyWall", "*", null); // answered on the build thread once the ads are built
            // Waits on the test thread, without running the looper, until the survey-wall answer
            // reaches the game or 500 rounds pass.
            for (int i = 0; i < 500 && game.events.isEmpty(); i++) {
                Thread.sleep(20);
            }
        } finally {
            // Reset in finally, so later tests see Mintegral present again.
            MIntegralSDKFactory.missing = false;
        }
        idle();
        // Nine of the ten networks reported a stage; Mintegral's is missing.
        assertEquals(9, stages.size());
        BusLog other = new BusLog("#csdk.gluAds");
        // Cleared so that any consent passed on to IronSource would show as non-null.
        IronSource.consent = null;
        BusLog.publish("#csdk.gluAds", "updateGDPRConsentStatus", Map.of("gdprApplies", true, "hasConsent", true));
        other.close();
        // The event was delivered to other subscribers, yet IronSource got no consent and
        // initialized was never published. Until every network has reported, consent is not passed
        // on and the start does not complete.
        assertEquals(1, other.events.size());
        assertNull(IronSource.consent);
        assertNull(bus.data("initialized"));
    }

    @Test
    public void busControl() throws Exception {
        IAdvertising ads = start(CFG);
        assertEquals("gems", ads.getReward("rewardedInterstitial", "*").item);
        // The reward list update is readable right after publish, with no looper run.
        BusLog.publish("#csdk.gluAds", "updateRewardList", Map.of("bonus", Map.of("item", "coins", "amount", 20)));
        assertEquals(20, ads.getReward("rewardedInterstitial", "bonus").amount);
        ads.load("rewardedInterstitial", "bonus", null);
        idle();
        // The bonus reward event comes between showStarted and showFinished.
        showWhenReady("bonus");
        assertEquals(Arrays.asList("showStarted bonus null", "reward coins 20", "showFinished bonus null"),
                game.events.subList(game.events.size() - 3, game.events.size()));
        assertEquals(Map.of("placement", "bonus", "network", "moPub", "adType", "rewardedInterstitial", "item", "coins", "amount", 20),
                bus.data("rewardReceived"));
        // A cap of 0 for "*" refuses the show of placement "bonus" too.
        BusLog.publish("#csdk.gluAds", "updateFrequency", Map.of("frequency", Map.of("rewardedInterstitial", Map.of("*", 0))));
        ads.load("rewardedInterstitial", "bonus", null);
        idle();
        ads.show("rewardedInterstitial", "bonus", null);
        // An empty frequency map clears the cap, so the next show of the already loaded ad goes
        // through without a new load.
        BusLog.publish("#csdk.gluAds", "updateFrequency", Map.of("frequency", Map.of()));
        ads.show("rewardedInterstitial", "bonus", null);
        idle();
        assertEquals(Arrays.asList("showStarted bonus Frequency cap reached", "showStarted bonus null", "reward coins 20",
                "showFinished bonus null"), game.events.subList(game.events.size() - 4, game.events.size()));
        TJPlacement.lastShown = null;
        BusLog.publish("#csdk.gluAds", "offerWallShowWhenReady", Map.of());
        idle();
        assertEquals("tj-offerwall", TJPlacement.lastShown);
        // Of the four events below, only two replies come: a new frequency config request and
        // destroyed.
        bus.events.clear();
        BusLog.publish("#csdk.gluAds", "sessionID", null);
        BusLog.publish("#eb.lifecycle", "pause", null);
        BusLog.publish("#eb.lifecycle", "resume", null);
        BusLog.publish("#eb.lifecycle", "destroy", null);
        assertEquals(Arrays.asList("frequencyConfigRequested", "destroyed"), bus.actions());
        game.events.clear();
        ads.load("interstitial", "levelEnd", null);
        idle();
        // After destroy the ads answer nothing, not even loadStarted.
        assertEquals(Collections.emptyList(), game.events);
    }

    @Test
    public void adMobRewardedAdOnALoadedPlacementShownWhenReady() throws Exception {
        // AdMob takes the rewarded component with its own rewards, 20 coins for "*", and that
        // reward is the one granted.
        IAdvertising ads = start(cfg("\"disabled\":{\"configUpdate\":true},"
                + "\"adMob\":{\"rewardedInterstitialPlacementMapping\":{\"*\":\"am-rv\"},\"rewards\":{\"*\":{\"item\":\"coins\",\"amount\":20}}},")
                .replace("\"rewardedInterstitial\":\"moPub\"", "\"rewardedInterstitial\":\"adMob\""));
        BusLog.publish("#csdk.gluAds", "setUserID", Map.of("id", "{\"playerId\":\"p1\"}"));
        ads.load("rewardedInterstitial", "bonus", null);
        idle();
        showWhenReady("bonus");
        // Two load pairs: the explicit load, then one that show-when-ready issues itself although
        // the placement was already loaded.
        assertEquals(Arrays.asList("loadStarted bonus null", "loadFinished bonus null", "loadStarted bonus null", "loadFinished bonus null",
                "showStarted bonus null", "reward coins 20", "showFinished bonus null"), game.events);
        assertEquals(Map.of("placement", "bonus", "network", "adMob", "adType", "rewardedInterstitial", "item", "coins", "amount", 20),
                bus.data("rewardReceived"));
        // The user id from setUserID is put into the rewarded ad's server-side verification
        // options.
        assertEquals("eyJwbGF5ZXJJZCI6InAxIn0=", RewardedAd.lastShown.getServerSideVerificationOptions().getUserId());
    }

    @Test
    public void disabledAdsAreInert() throws Exception {
        // Kept in an array so the lambda can change the count.
        int[] getterCalls = {0};
        IAdvertising ads = new GluAdsFactory().createAdvertising(() -> {
            getterCalls[0]++;
            return activity;
        }, CFG.replace("{\"csdk\":{", "{\"csdk\":{\"disabled\":{\"gluAds\":true},"), null);
        ads.setAdvertisingListener(game.listener);
        ads.load("interstitial", "levelEnd", null);
        awaitHandOver(ads);
        idle();
        ads.show("interstitial", "levelEnd", null);
        idle();
        // With the ads disabled, the getter is never called, no network reports a stage, nothing
        // reaches the bus and load and show get no events.
        assertEquals(Arrays.asList(0, 0, 0, 0), Arrays.asList(getterCalls[0], stages.size(), bus.events.size(), game.events.size()));
    }

    @Test
    public void componentOnADisabledNetworkAbortsTheStart() throws Exception {
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The start fails with an exception that no code catches on its thread; this default
        // handler collects it, and finally restores the old one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            IAdvertising ads = new GluAdsFactory().createAdvertising(() -> UnityPlayer.currentActivity,
                    cfg("\"disabled\":{\"configUpdate\":true,\"tapResearch\":true},"), null);
            ads.setAdvertisingListener(game.listener);
            ads.load("interstitial", "levelEnd", null);
            for (int i = 0; i < 500 && thrown.isEmpty(); i++) {
                Thread.sleep(20);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        idle();
        assertEquals("TapResearch is disabled.", thrown.get(0).getMessage());
        // TapResearch reports the disabled stage and the start stops before initialized: nothing
        // reaches the bus and the load gets no answer.
        assertTrue(stages.contains("privacy.stage.disabled.tapResearch"));
        assertEquals(Arrays.asList(0, 0), Arrays.asList(bus.events.size(), game.events.size()));
    }

    @Test
    public void configComesOverTheBusOrAtTheTimeoutFromTheCaller() throws Exception {
        String local = cfg("");
        IAdvertising ads = new GluAdsFactory().createAdvertising(() -> UnityPlayer.currentActivity, local, null);
        // Without the configUpdate switch, the factory publishes configRequested at once, carrying
        // the local JSON.
        assertEquals(JsonUtil.parseJsonObject(local), JsonUtil.parseJsonObject((String) bus.data("configRequested").get("jsonConfig")));
        idle();
        // No network is set up while the config is awaited.
        assertTrue(stages.isEmpty());
        // Two remote replies: only the first, with coins, is used and logged.
        BusLog.publish("#csdk.gluAds", "reconfigure", Map.of("jsonConfig", local.replace("gems", "coins"), "source", "remote"));
        BusLog.publish("#csdk.gluAds", "reconfigure", Map.of("jsonConfig", local.replace("gems", "stars"), "source", "remote"));
        awaitInitialized(ads);
        assertTrue(((String) bus.data("rewardConfigRequested").get("rewardConfig")).contains("coins"));
        assertEquals(1, ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("CONFIG.RECONFIGURE")).count()); // the second reply is ignored

        bus.events.clear();
        ads = new GluAdsFactory().createAdvertising(() -> UnityPlayer.currentActivity, local, null);
        // At 4900 ms of looper time there is still no config; 100 ms more reaches the 5000 ms
        // timeout, and the local config with gems is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(bus.data("rewardConfigRequested"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        awaitInitialized(ads);
        assertTrue(((String) bus.data("rewardConfigRequested").get("rewardConfig")).contains("gems"));
    }

    @Test
    public void componentsChooseAdMobInterstitialsAndTheTapjoySurveyWallAndLocationIsAskedFor() throws Exception {
        // requestPermission.location asks for coarse and fine location. AdMob takes interstitials,
        // and Tapjoy takes the survey wall with its own mapping.
        IAdvertising ads = start(cfg("\"disabled\":{\"configUpdate\":true},\"requestPermission\":{\"location\":true},\"adMob\":{\"interstitialPlacementMapping\":{\"*\":\"am-int\"}},")
                .replace("\"interstitial\":\"moPub\"", "\"interstitial\":\"adMob\"")
                .replace("\"surveyWall\":\"tapResearch\"", "\"surveyWall\":\"tapjoy\"")
                .replace("\"sdkKey\":\"tj-key\",", "\"sdkKey\":\"tj-key\",\"surveyWallPlacementMapping\":{\"*\":\"tj-survey\"},"));
        ads.load("interstitial", "levelEnd", new HashMap<>());
        idle();
        assertEquals("am-int", InterstitialAd.lastLoadedAdUnitId);
        assertEquals("adMob", bus.data("advertisementLoaded").get("network"));
        BusLog.publish("#csdk.gluAds", "setUserID", Map.of("id", "{\"playerId\":\"p1\"}"));
        ads.load("surveyWall", "*", new HashMap<>());
        idle();
        ads.show("surveyWall", "*", new HashMap<>());
        idle();
        assertEquals("tj-survey", TJPlacement.lastShown);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void aCancelledSettableFutureSaysSo() {
        Futures.SettableFuture<String> future = Futures.settable();
        // After the cancel, set() returns false.
        assertTrue(future.cancel(false));
        assertTrue(future.isCancelled());
        assertFalse(future.set("late"));
    }
}
