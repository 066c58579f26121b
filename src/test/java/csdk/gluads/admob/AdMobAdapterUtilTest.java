/*
 * Checks how handleException words the failure it reports to the game listener, once for a load
 * and once for a show.
 */
package csdk.gluads.admob;

import static org.junit.Assert.assertEquals;

import csdk.gluads.IAdvertisingListener;
import csdk.gluads.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AdMobAdapterUtilTest {
    @Test
    public void handleExceptionNamesTheUnmappedSlotOnly() {
        Recorder game = new Recorder();
        AtomicReference<IAdvertisingListener> ref = new AtomicReference<>(game.listener);
        AdMobAdapterUtil.handleException("interstitial", "loadFinished", "p1", "No mapping for ", ref,
                AdMobAdapterUtil.getLogger(getClass()), null);
        AdMobAdapterUtil.handleException("interstitial", "showStarted", "p1", "Failed to show ad: x", ref,
                AdMobAdapterUtil.getLogger(getClass()), null);
        // A message ending in "No mapping for " gets the placement and a period appended ("No
        // mapping for p1."), while "Failed to show ad: x" passes unchanged. Both events carry the
        // given status and placement.
        assertEquals(Arrays.asList("loadFinished p1 No mapping for p1.", "showStarted p1 Failed to show ad: x"), game.events);
    }
}
