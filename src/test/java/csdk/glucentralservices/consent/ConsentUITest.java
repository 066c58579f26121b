package csdk.glucentralservices.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentUITest {
  private Activity activity;
  private final List<String> calls = new ArrayList<>();
  private final List<Throwable> errors = new ArrayList<>();
  private final IConsentListener listener = new IConsentListener() {
    @Override
    public void onConsentStatusReceived(String status, Throwable error) {
      calls.add("status:" + status);
      errors.add(error);
    }

    @Override
    public void onConsentEventReceived(String event) {
      calls.add("event:" + event);
    }
  };

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  private WebView show(String config) throws InterruptedException {
    new ConsentUI(activity).showConsent(config, listener);
    return awaitForm();
  }

  /** The form is read on a thread of its own: waits until its page or its error is handed on. */
  private WebView awaitForm() throws InterruptedException {
    // The form's WebView is taken as the first child of the latest dialog's content view.
    Dialog dialog = ShadowDialog.getLatestDialog();
    ViewGroup content = dialog.findViewById(android.R.id.content);
    WebView view = (WebView) content.getChildAt(0);
    // The wait ends once the page is loaded into the WebView, or once the listener has heard
    // something, as happens when the read fails.
    awaitUiThread(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null || !calls.isEmpty());
    return view;
  }

  static void awaitUiThread(BooleanSupplier done) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    // Polls up to 500 times at 10 ms, about five seconds, draining the main looper each time. On
    // timeout it returns quietly, and the caller's assertions fail instead.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static void navigate(WebView view, String url) {
    assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
  }

  @Test
  public void loadsAssetFormAndSetsItUp() throws Exception {
    WebView view = show("{}");
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    String asset;
    try (InputStream in = activity.getAssets().open("consentform.html")) {
      asset = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // With no consent_form_url, the asset's text is loaded as is.
    assertEquals(asset, shadowOf(view).getLastLoadDataWithBaseURL().data);

    shadowOf(view).getWebViewClient().onPageFinished(view, "");
    // Once the page finishes, setup is sent as a javascript: URL. The info object is JSON embedded
    // as a string, hence the escaped quotes.
    String js = shadowOf(view).getLastLoadedUrl();
    assertTrue(js.startsWith("javascript:try{setUpConsentDialog({\"args\":{\"info\":"));
    assertTrue(js.contains("\\\"plat\\\":\\\"android\\\""));
    assertTrue(js.contains("\\\"app_name\\\":\\\"Wrestling\\\""));
    assertTrue(js.contains("app_icon\\\":\\\"data:image"));
    // The page's load_complete with a status reports nothing.
    navigate(view, "consent://consent/?action=load_complete&status=ok");
    assertTrue(calls.isEmpty());
  }

  @Test
  public void forwardsEventsThenReportsDismissStatusOnce() throws Exception {
    WebView view = show("{}");
    navigate(view, "consent://consent/?action=event&status=shown");
    navigate(view, "consent://consent/?action=event&status=scrolled");
    navigate(view, "consent://consent/?action=dismiss&status=accepted");
    // dismiss closes the dialog and reports its status with a null error.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    navigate(view, "consent://consent/?action=dismiss&status=again");
    navigate(view, "consent://consent/?action=event&status=late");
    // Anything after the dismiss is ignored, whether another dismiss or an event.
    assertEquals(List.of("event:shown", "event:scrolled", "status:accepted"), calls);
    assertNull(errors.get(0));
  }

  @Test
  public void emptyOrErrorStatusReportsError() throws Exception {
    // Each show opens a fresh dialog, so each of these four navigations is the first report of its
    // own form.
    navigate(show("{}"), "consent://consent/?action=dismiss&status=");
    navigate(show("{}"), "consent://consent/?action=dismiss&status=Error%3A+boom");
    navigate(show("{}"), "consent://consent/?action=load_complete&status=");
    navigate(show("{}"), "consent://consent/?action=load_complete&status=Error+in+page");
    assertEquals(List.of("status:null", "status:null", "status:null", "status:null"), calls);
    // Every case reports a null status with an error. An empty dismiss status gives "No
    // information provided.", and an empty load_complete gives "No information". A status starting
    // with "Error" becomes the message after URL decoding, so "Error%3A+boom" becomes "Error:
    // boom".
    assertEquals("No information provided.", errors.get(0).getMessage());
    assertEquals("Error: boom", errors.get(1).getMessage());
    assertEquals("No information", errors.get(2).getMessage());
    assertEquals("Error in page", errors.get(3).getMessage());
  }

  @Test
  public void browserActionStartsViewIntentAndKeepsForm() throws Exception {
    WebView view = show("{}");
    navigate(view, "consent://consent/?action=browser&url=https%3A%2F%2Fprivacy.example%2Fpolicy");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    // The url parameter is URL-decoded before the view intent starts. The form stays open and the
    // listener hears nothing.
    assertEquals("https://privacy.example/policy", intent.getDataString());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertTrue(calls.isEmpty());
    // Other URLs navigate inside the WebView.
    WebViewClient client = shadowOf(view).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(view, "https://privacy.example/policy"));
  }

  @Test
  public void remoteFormReadOffTheUiThreadOrReadErrorReported() throws Exception {
    // The server answers only once showConsent has returned to the UI thread.
    CountDownLatch shown = new CountDownLatch(1);
    AtomicBoolean answeredAfterShow = new AtomicBoolean();
    // Port 0 lets the system pick a free port, which is read back below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/form", exchange -> {
      try {
        // Holds the response until the test opens the latch. Had the read run on the calling
        // thread, showConsent could not return first, the await would time out, and
        // answeredAfterShow would stay false.
        answeredAfterShow.set(shown.await(3, TimeUnit.SECONDS));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = "<html>remote form</html>".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      new ConsentUI(activity).showConsent("{\"consent_form_url\":\"http://127.0.0.1:"
          + server.getAddress().getPort() + "/form\"}", listener);
      shown.countDown();
      assertEquals("<html>remote form</html>", shadowOf(awaitForm()).getLastLoadDataWithBaseURL().data);
      assertTrue(answeredAfterShow.get());
    } finally {
      server.stop(0);
    }

    // Nothing is expected to listen on loopback port 1, so the read fails and is reported as a
    // null status with an IOException. calls is still empty here because the remote form reported
    // nothing.
    show("{\"consent_form_url\":\"http://127.0.0.1:1/none\"}");
    assertEquals(List.of("status:null"), calls);
    assertTrue(errors.get(0) instanceof IOException);
  }

  @Test
  public void malformedConfigThrowsToCaller() {
    try {
      new ConsentUI(activity).showConsent("not json", listener);
      fail();
    } catch (RuntimeException e) {
      // A config that is not JSON fails synchronously, with the JSONException wrapped in a
      // RuntimeException, and the listener is never called.
      assertTrue(e.getCause() instanceof JSONException);
    }
    assertTrue(calls.isEmpty());
  }
}
