/*
 * Starts the game activity and subscribes as @host to two event channels. It then creates
 * IAdvertising from GluAdsFactory with a supplier of the current activity and
 * GluAdsFactoryTest.CFG. After a bounded wait for an initialized event and a default
 * rewardedInterstitial reward, it loads and shows several ad types. It also publishes user id,
 * consent and lifecycle commands through BusLog and dismisses the survey wall. Each call is
 * followed by GluAdsFactoryTest's idle. The listener and bus handler only print; the one exception
 * is the handler setting the initialized flag.
 */
package csdk.gluads;

import static csdk.gluads.GluAdsFactoryTest.idle;

import com.fenlania.sdk.TapResearch;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;
import com.unity3d.player.UnityPlayer;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Unity's C# side starting the ads on the game activity and using them: it watches the bus, calls
 * createAdvertising, keeps the returned IAdvertising and calls it, and publishes its commands on the bus.
 * Prints every listener event and bus event.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {
    /**
     * The process-wide bus from getShared; the subscription made on it is removed at the end of
     * run.
     */
    private final IServerEventBus bus = ServerEventBus.getShared();

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(UnityLauncherActivity.class).setup();
        AtomicBoolean initialized = new AtomicBoolean();
        Object token = bus.subscribe(bus.globalToken(), "@host", Arrays.asList("#sdk.evt", "#csdk.gluAds.evt"),
                (b, t, id, event) -> {
                    System.out.println("  bus " + event.get("channel") + ": " + event.get("action") + " " + event.get("data"));
                    // compareAndSet(false, …) can only move the flag from false to true, so once
                    // an initialized action arrives, later events cannot reset it.
                    initialized.compareAndSet(false, "initialized".equals(event.get("action")));
                });

        System.out.println("C#: new GluAdsFactory().createAdvertising(() -> UnityPlayer.currentActivity, config, null)");
        // A supplier rather than the activity itself, so the activity is looked up each time it is
        // asked for.
        IAdvertising ads = new GluAdsFactory().createAdvertising(() -> UnityPlayer.currentActivity, GluAdsFactoryTest.CFG, null);
        ads.setAdvertisingListener(new IAdvertisingListener() {
            @Override
            public void onPlacementEvent(PlacementEvent e) {
                System.out.println("  listener: " + e.advertisementType + " " + e.placement + " " + e.status
                        + (e.error != null ? " (" + e.error.getMessage() + ")" : ""));
            }

            @Override
            public void onRewardReceived(Reward reward) {
                System.out.println("  listener: reward " + reward.amount + " " + reward.item + " for " + reward.placement);
            }

            @Override
            public void onCustomActionReceived(CustomAction customAction) {
            }
        });
        // Calls made before the ads are built are queued; the example waits for initialized and for the
        // default reward, known once the ads are built, to keep its printout in step.
        for (int i = 0; i < 500 && (!initialized.get() || ads.getReward("rewardedInterstitial", "*") == null); i++) {
            Thread.sleep(20);
            idle();
        }

        // Two rounds of the same interstitial placement; only the second round's printed line
        // differs.
        for (int i = 0; i < 2; i++) {
            System.out.println("C#: load + show interstitial levelEnd" + (i > 0 ? " (again, within the minute)" : ""));
            ads.load("interstitial", "levelEnd", new HashMap<>());
            idle();
            ads.show("interstitial", "levelEnd", new HashMap<>());
            idle();
        }

        System.out.println("C#: load + show rewardedInterstitial *");
        ads.load("rewardedInterstitial", "*", new HashMap<>());
        idle();
        ads.show("rewardedInterstitial", "*", new HashMap<>());
        idle();

        System.out.println("C#: load + show banner * at the bottom, then discard it");
        ads.load("banner", "*", new HashMap<>());
        idle();
        // The options map carries the banner slot; load, offerWall and surveyWall get empty maps,
        // and discard gets null.
        Map<String, Object> slot = new HashMap<>();
        slot.put("bannerSlot", "bottom");
        ads.show("banner", "*", slot);
        idle();
        ads.discard("banner", "*", null);
        idle();

        System.out.println("C#: show offerWall *");
        ads.show("offerWall", "*", new HashMap<>());
        idle();

        System.out.println("C#: publish #csdk.gluAds setUserID, then load + show surveyWall *");
        // The id value is itself a JSON string holding playerId p1.
        BusLog.publish("#csdk.gluAds", "setUserID", Map.of("id", "{\"playerId\":\"p1\"}"));
        ads.load("surveyWall", "*", new HashMap<>());
        idle();
        ads.show("surveyWall", "*", new HashMap<>());
        idle();
        System.out.println("(the player closes the survey wall)");
        // Dismissing through the TapResearch singleton plays the player closing the wall; the idle
        // after it lets resulting events print.
        TapResearch.getInstance().dismissSurveyWall();
        idle();

        System.out.println("C#: publish #csdk.gluAds updateGDPRConsentStatus {gdprApplies, hasConsent: false}");
        BusLog.publish("#csdk.gluAds", "updateGDPRConsentStatus", Map.of("gdprApplies", true, "hasConsent", false));
        System.out.println("C#: publish #eb.lifecycle pause, resume, destroy");
        BusLog.publish("#eb.lifecycle", "pause", null);
        BusLog.publish("#eb.lifecycle", "resume", null);
        BusLog.publish("#eb.lifecycle", "destroy", null);
        bus.unsubscribe(token);
    }
}
