/*
 * Resolves the launcher activity from the package manager's launch intent and builds it. It then
 * polls up to 1000 times, each round sleeping 10 ms and idling the main looper. Each round prints
 * any new dialog, either as a spinner or as an alert's title and message, and any change of the
 * statusText view. Polling stops once the gate is finishing. If the gate started an activity, that
 * activity is built from the started intent, and the class of UnityPlayer.currentActivity is
 * printed.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android's launcher does and prints what the player sees: the install gate's dialogs and texts,
 * then the activity it starts. With no properties file and no reachable server the gate goes straight to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String gateName = launcher.getComponent().getClassName();
        System.out.println("Launcher starts " + gateName);
        // Class.forName and asSubclass throw if the launcher class is missing or is not an
        // Activity.
        Activity gate = Robolectric.buildActivity(Class.forName(gateName).asSubclass(Activity.class), launcher)
                .setup().get();

        Dialog shownDialog = null;
        String shownStatus = null;
        // Resolved by name at run time; a null view below means the gate's current layout has no
        // such view.
        int statusId = app.getResources().getIdentifier("statusText", "id", app.getPackageName());
        for (int i = 0; i < 1000; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Compared by identity, so each dialog is printed once however many rounds it stays
            // the latest.
            if (dialog != null && dialog != shownDialog) {
                shownDialog = dialog;
                if (dialog instanceof ProgressDialog) {
                    System.out.println("Gate shows a spinner");
                } else {
                    // Any dialog other than ProgressDialog is cast to AlertDialog; another dialog
                    // type would throw here.
                    ShadowAlertDialog d = shadowOf((android.app.AlertDialog) dialog);
                    System.out.println("Gate shows dialog: " + d.getTitle() + " / " + d.getMessage());
                }
            }
            TextView status = gate.findViewById(statusId);
            // Printed only when the text differs from the last one printed.
            if (status != null && !status.getText().toString().equals(shownStatus)) {
                shownStatus = status.getText().toString();
                System.out.println("Gate shows: " + shownStatus);
            }
            if (gate.isFinishing()) {
                break;
            }
            // Sleeps total at most about ten seconds across the 1000 rounds, plus idling time.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Gate finishing: " + gate.isFinishing());

        // Null when the gate started nothing, in which case no game activity is built.
        Intent next = shadowOf(gate).getNextStartedActivity();
        if (next != null) {
            String gameName = next.getComponent().getClassName();
            System.out.println("Gate starts " + gameName);
            Robolectric.buildActivity(Class.forName(gameName).asSubclass(Activity.class), next).setup();
            System.out.println("Unity's current activity: " + UnityPlayer.currentActivity.getClass().getName());
        }
    }
}
