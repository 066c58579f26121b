/*
 * Checks that QueuingAdvertising holds calls until a delegate is attached, replays them in order
 * on the main looper, and after destroy forwards only the destroy itself. It also checks the
 * location permission request made on delegation.
 */
package csdk.gluads.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import csdk.gluads.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class QueuingAdvertisingTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Recorder delegate = new Recorder();

    @Test
    public void queuedCallsReplayInOrderThenDropAfterDestroy() {
        QueuingAdvertising q = new QueuingAdvertising(() -> activity);
        q.enableRequestPermission(true);
        q.setAdvertisingListener(delegate.listener);
        q.load("interstitial", "a", null);
        q.setUserIdentifier("u", null);
        q.show("interstitial", "a", null);
        delegate.loaded.add("interstitial/a");
        // Before delegation, isLoaded answers false and getReward null, even though the delegate
        // would report the ad as loaded.
        assertFalse(q.isLoaded("interstitial", "a", null));
        assertNull(q.getReward("rewardedInterstitial", "a"));

        q.delegateTo(delegate.advertising);
        shadowOf(Looper.getMainLooper()).idle();
        // The listener set before the load is replayed first, so calls keep the order they were
        // made in.
        assertEquals(Arrays.asList("setAdvertisingListener:listener", "load:interstitial,a,null",
                "setUserIdentifier:u,null", "show:interstitial,a,null"), delegate.calls);
        assertTrue(q.isLoaded("interstitial", "a", null));
        // Because enableRequestPermission(true) was set, delegation asks the activity for coarse
        // and fine location.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        q.destroy();
        q.load("interstitial", "a", null);
        // destroy is forwarded but the load after it is dropped, and isLoaded answers false from
        // then on.
        assertEquals("destroy:", delegate.calls.get(delegate.calls.size() - 1));
        assertFalse(q.isLoaded("interstitial", "a", null));
    }

    @Test
    public void destroyBeforeDelegationDropsTheQueueAndDisabledAdsAskNoPermission() {
        QueuingAdvertising q = new QueuingAdvertising(() -> activity);
        q.load("interstitial", "a", null);
        q.destroy();
        q.delegateTo(delegate.advertising);
        // A destroy before delegation discards the queue, and not even destroy reaches the
        // delegate.
        assertEquals(Collections.emptyList(), delegate.calls);

        QueuingAdvertising disabled = new QueuingAdvertising(() -> activity);
        disabled.enableRequestPermission(true);
        disabled.delegateTo(new DummyAdvertising());
        shadowOf(Looper.getMainLooper()).idle();
        // With DummyAdvertising as the delegate, no permission is requested even though requesting
        // is enabled.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
