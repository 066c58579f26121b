/*
 * Runs TapResearchSurveyWallManager against a TapResearch singleton that can be told whether
 * surveys are available. It checks the events the game listener hears when none are.
 */
package csdk.gluads.tapresearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenlania.sdk.TapResearch;

import csdk.gluads.LoadingScreen;
import csdk.gluads.Recorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TapResearchSurveyWallManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Recorder game = new Recorder();
    private final Map<String, Object> extra = Collections.emptyMap();

    private TapResearchSurveyWallManager manager() {
        TapResearch.configure("tr-token", activity);
        // The "*" placement maps to "tr-placement", the same value passed as the next argument.
        TapResearchSurveyWallManager trm = new TapResearchSurveyWallManager(() -> activity,
                Collections.singletonMap("*", "tr-placement"), "tr-placement", new LoadingScreen(), false);
        trm.setAdvertisingListener(game.listener);
        return trm;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The TapResearch instance is shared across tests, so availability is reset to true for
        // the tests that follow.
        TapResearch.getInstance().setSurveysAvailable(true);
    }

    @Test
    public void unavailableWallFailsTheLoadAndCannotBeShown() {
        TapResearchSurveyWallManager trm = manager();
        TapResearch.getInstance().setSurveysAvailable(false);
        trm.setUserIdentifier("user-1", null);
        trm.load("surveyWall", "*", extra);
        idle();
        trm.show("surveyWall", "*", extra);
        // The load starts at once and, after idle, fails with "No surveys available". The show
        // then fails without waiting, with "Not ready".
        assertEquals(Arrays.asList("loadStarted * null", "loadFinished * No surveys available", "showStarted * Not ready"), game.events);
    }
}
