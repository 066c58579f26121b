package csdk.gluads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.ironsource.mediationsdk.IronSource;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubView;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.player.UnityPlayer;

import csdk.gluads.util.JsonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The ads as Unity's C# side starts them: new GluAdsFactory().createAdvertising(activityGetter, json, runtimeConfig). */
@RunWith(RobolectricTestRunner.class)
public class GluAdsFactoryTest {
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
    private final BusLog bus = new BusLog("#sdk.evt", "#csdk.gluAds.evt");
    private final Recorder game = new Recorder();
    private final List<String> stages = Collections.synchronizedList(new ArrayList<>());
    private final BroadcastReceiver stageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stages.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        Robolectric.buildActivity(UnityLauncherActivity.class).setup();
        activity = UnityPlayer.currentActivity;
        IntentFilter filter = new IntentFilter();
        for (String network : Consts.SDK_ARRAY_AD_NETWORKS) {
            for (String stage : new String[]{"added", "disabled", "unsupported"}) {
                filter.addAction("privacy.stage." + stage + "." + network);
            }
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(stageReceiver, filter);
    }

    @After
    public void tearDown() {
        BusLog.publish("#eb.lifecycle", "destroy", null);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(stageReceiver);
        bus.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the ads as the C# side does, then runs the main looper until GluAds reports initialized. */
    private IAdvertising start(String config) throws InterruptedException {
        IAdvertising ads = new GluAdsFactory().createAdvertising(() -> UnityPlayer.currentActivity, config, null);
        ads.setAdvertisingListener(game.listener);
        awaitInitialized();
        return ads;
    }

    private void awaitInitialized() throws InterruptedException {
        for (int i = 0; i < 200 && bus.data("initialized") == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("1.17.0-5c8b6f8", bus.data("initialized").get("version"));
        idle();
    }

    private static String cfg(String gluAdsKeys) {
        return CFG.replace("\"disabled\":{\"configUpdate\":true},", gluAdsKeys);
    }

    @Test
    public void startSetsUpTheNetworksAndReplaysQueuedCalls() throws Exception {
        IAdvertising ads = new GluAdsFactory().createAdvertising(() -> UnityPlayer.currentActivity, CFG, null);
        ads.setAdvertisingListener(game.listener);
        ads.load("interstitial", "levelEnd", new HashMap<>());
        awaitInitialized();

        List<String> expected = new ArrayList<>();
        for (String network : new String[]{"moPub", "facebookAudienceNetwork", "adMob", "adColony", "ironSource",
                "mintegral", "unityAds", "tapjoy", "tapResearch", "appLovin"}) {
            expected.add("privacy.stage." + (network.equals("tapResearch") ? "unsupported." : "added.") + network);
        }
        assertEquals(expected, stages);
        assertEquals(Arrays.asList("initialized", "rewardConfigRequested", "frequencyConfigRequested",
                "advertisementLoaded"), bus.actions());
        assertEquals(Collections.singletonMap("*", Map.of("item", "gems", "amount", 5)),
                JsonUtil.parseJsonObject((String) bus.data("rewardConfigRequested").get("rewardConfig")));
        assertEquals("{}", bus.data("frequencyConfigRequested").get("frequencyConfig"));
        assertEquals(Arrays.asList("loadStarted levelEnd null", "loadFinished levelEnd null"), game.events);
        assertEquals("int-levelEnd", com.mopub.mobileads.MoPubInterstitial.lastLoadedAdUnitId);
        assertEquals("rv-default", MoPub.getSdkConfiguration().getAdUnitId());
        assertEquals(Arrays.asList("tj-key", "ac-app", "is-key"), Arrays.asList(Tapjoy.sdkKey, AdColony.appId, IronSource.appKey));
    }
}
