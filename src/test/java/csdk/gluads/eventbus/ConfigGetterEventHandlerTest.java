package csdk.gluads.eventbus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import csdk.gluads.BusLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigGetterEventHandlerTest {
    @Test
    public void configComesOnceFromTheReplyOrAfterTheTimeoutFromTheDefault() {
        BusLog bus = new BusLog("#csdk.gluAds.evt");
        List<String> inits = new ArrayList<>();
        ConfigGetterEventHandler.subscribe(GluEventBus.SHARED, GluEventBus.GLOBAL_TOKEN,
                (config, source) -> inits.add(source + " " + config), "{\"local\":1}").requestConfig(5000);
        assertEquals("{\"local\":1}", bus.data("configRequested").get("jsonConfig"));
        BusLog.publish("#csdk.gluAds", "reconfigure", Map.of("jsonConfig", "{\"remote\":2}", "source", "remote"));
        BusLog.publish("#csdk.gluAds", "reconfigure", Map.of("jsonConfig", "{\"remote\":3}", "source", "remote"));

        ConfigGetterEventHandler.subscribe(GluEventBus.SHARED, GluEventBus.GLOBAL_TOKEN,
                (config, source) -> inits.add(source + " " + config), "{\"local\":4}").requestConfig(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        bus.close();
        assertEquals(Arrays.asList("remote {\"remote\":2}", "app-timeout {\"local\":4}"), inits);
    }
}
