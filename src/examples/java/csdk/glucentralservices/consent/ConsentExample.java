/*
 * Opens the consent form on the game activity and finds the WebView as the first child of the
 * dialog's content view. It waits until the form's HTML has been loaded, then drives the
 * WebViewClient by hand. That means calling page finished, then a load_complete consent URL, then
 * a dismiss URL with an encoded status. Everything the listener receives is printed, as is whether
 * the dialog is showing before and after dismissal.
 */
package csdk.glucentralservices.consent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The consent form as the game opens it: on the game activity, the caller's part is
 * new ConsentUI(activity).showConsent(config, listener). The WebView runs no script under
 * Robolectric, so the example makes the navigations the form's script makes.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentExample {
  @Test
  public void showConsentAndAccept() throws Exception {
    Robolectric.buildActivity(UnityLauncherActivity.class).setup();
    Activity activity = UnityPlayer.currentActivity;

    new ConsentUI(activity).showConsent("{\"gdpr_applies\":true}", new IConsentListener() {
      @Override
      public void onConsentStatusReceived(String status, Throwable error) {
        System.out.println("listener: status " + status + ", error " + error);
      }

      @Override
      public void onConsentEventReceived(String event) {
        System.out.println("listener: event " + event);
      }
    });
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The form's WebView is taken as child 0 of the dialog's content view.
    WebView view = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    // Polls until the WebView has had HTML loaded with a base URL; the client and HTML below are
    // read only after that.
    ConsentUITest.awaitUiThread(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
    WebViewClient client = shadowOf(view).getWebViewClient();
    String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
    System.out.println("dialog showing: " + dialog.isShowing() + ", form: " + html.length() + " chars, buttons "
        + html.contains(">Accept<") + "/" + html.contains(">Decline<"));

    // The URL passed to onPageFinished is empty; what matters is the script URL the client loads
    // in response, read on the next line.
    client.onPageFinished(view, "");
    String js = shadowOf(view).getLastLoadedUrl();
    // The lazy regex cuts each data:image URI at the first backslash-quote, so long embedded
    // images print as data:image... and the rest stays readable.
    System.out.println("page finished -> " + js.replaceAll("data:image.*?\\\\\"", "data:image...\\\\\""));

    System.out.println("form set up -> consent://consent/?action=load_complete&status=ok");
    client.shouldOverrideUrlLoading(view, "consent://consent/?action=load_complete&status=ok");

    String accept = "consent://consent/?action=dismiss&status="
        + Uri.encode("{\"gdprApplies\":true,\"hasConsent\":true}");
    System.out.println("user taps Accept -> " + accept);
    client.shouldOverrideUrlLoading(view, accept);
    System.out.println("dialog showing: " + dialog.isShowing());
  }
}
