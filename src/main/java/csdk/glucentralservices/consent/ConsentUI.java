package csdk.glucentralservices.consent;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import csdk.gluads.util.Common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentUI {
  private final Activity mActivity;
  private final Dialog mDialog;
  private JSONObject mConfig;

  /**
   * Holds the current listener. It is reset to `NullConsentListener` after each final status, so
   * later results are dropped, while `handleEvent` keeps using the same listener.
   */
  private AtomicReference<IConsentListener> mListener;

  private final WebView mWebView;

  public ConsentUI(Activity activity) {
    mActivity = activity;
    mDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
    mListener = new AtomicReference<>(NullConsentListener.INSTANCE);

    mWebView = new WebView(mActivity);
    // Transparent view background, together with the transparent window drawable below, so only
    // what the page draws covers the translucent dialog.
    mWebView.setBackgroundColor(0x00000000);
    mDialog.setContentView(mWebView);
    // The back key cannot close the dialog, so it closes only through the page's `dismiss` action.
    mDialog.setCancelable(false);

    final WebSettings webSettings = mWebView.getSettings();
    // Scripting must be on: the config is delivered by calling `setUpConsentDialog` through a
    // `javascript:` URL, and the page reports back by changing its location.
    webSettings.setJavaScriptEnabled(true);
    mWebView.setWebViewClient(new WebViewClient() {

      boolean isInternalRedirect;

      @Override
      public void onLoadResource(final WebView view, final String url) {
        handleUrl(url);
      }

      @RequiresApi(api = Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final String url = request.getUrl().toString();
        if (isConsentFormUrl(url)) {
          handleUrl(url);
          return true;
        }
        return false;
      }

      @SuppressWarnings("deprecation")
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (isConsentFormUrl(url)) {
          handleUrl(url);
          return true;
        }
        return false;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (!isInternalRedirect) {
          updateDialogContent(view);
        }
        super.onPageFinished(view, url);
      }

      @RequiresApi(api = Build.VERSION_CODES.M)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Forwards to the older overload so both API levels share one error path.
        onReceivedError(view, webResourceError.getErrorCode(), webResourceError.getDescription().toString(), webResourceRequest.getUrl().toString());
      }

      @SuppressWarnings("deprecation")
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (isConsentFormUrl(failingUrl)) {
          return;
        }
        System.out.println("WebViewClient::onReceivedError: " + failingUrl);
        if (!failingUrl.startsWith("http") && !failingUrl.startsWith("chrome-extension")) {
          final Exception ex = new Exception(description);
          onConsentStatusEventReceived(null, ex);
        }
      }

      private boolean isConsentFormUrl(final String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("consent://");
      }

      private void handleUrl(final String url) {
        if (!isConsentFormUrl(url)) {
          return;
        }
        isInternalRedirect = true;
        final Uri uri = Uri.parse(url);
        final String action = uri.getQueryParameter("action");
        final String status = uri.getQueryParameter("status");
        String urlparam = uri.getQueryParameter("url");
        switch (action) {
          case "load_complete":
            handleLoadComplete(status);
            break;
          case "dismiss":
            // Clearing the flag lets the next page load inject the config again.
            isInternalRedirect = false;
            handleDismiss(status);
            break;
          case "browser":
            handleOpenBrowser(urlparam);
            break;
          case "event":
            handleEvent(status);
            break;
          default:
            break;
        }
      }
    });
  }

  public void showConsent(
    final String config,
    final IConsentListener listener) {

    // Substituting the null listener means `mListener.get()` never returns null.
    mListener.set(listener == null ? NullConsentListener.INSTANCE : listener);
    doShowConsent();
    // The config must be valid JSON. It is parsed here on the calling thread, after the dialog is
    // already visible.
    load(config);
  }

  private static String getApplicationName(Context context) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }

  /**
   * Draws the launcher icon at its intrinsic size into a bitmap and encodes it as a Base64 PNG
   * data URI, so the page can show it inline.
   */
  private static String getAppIconURIString(Context context) {
    Drawable drawable = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    return "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
  }

  /**
   * Builds `javascript:try{method({"args":{"info":data}})}catch…`. `data` arrives in the page as a
   * string, not as an object. If the call throws, the page navigates to a `dismiss` URL with an
   * `Error` status, which closes the dialog and reports the error. The error URL is appended
   * outside `String.format`, so its `%3A` and `%s`-like escapes are not read as format specifiers.
   */
  private static String createJavascriptCommandAndDismissOnError(final String method, final String data) {
    final JSONObject json = new JSONObject();
    try {
      final JSONObject args = new JSONObject();
      args.put("info", data);
      json.put("args", args);
    } catch (JSONException e) {
      throw Common.propagate(e);
    }
    return "javascript:try{" + String.format("%s(%s)", method, json.toString()) + "}catch(e){window.location.href=\"consent://consent/?action=dismiss&status=Error%3A+\" + encodeURIComponent(e);}";
  }

  private void load(final String config) {
    try {
      mConfig = new JSONObject(config);
    } catch (JSONException e) {
      throw Common.propagate(e);
    }
    // Any URL beginning with the asset prefix opens the bundled `consentform.html`, whatever
    // follows the prefix. Every other URL is opened as a network stream.
    final String urlStr = mConfig.optString("consent_form_url", "file:///android_asset/consentform.html");
    // A remote form is a network read, so the form is read off the UI thread; the page and any
    // error are handed back to the UI thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try (InputStream stream = urlStr.startsWith("file:///android_asset") ?
          mActivity.getAssets().open("consentform.html") :
          new URL(urlStr).openStream()) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          int read;
          byte[] buf = new byte[1024];
          // Copies the stream in 1 KB chunks until end of stream, and the whole page is then
          // decoded as UTF-8.
          while ((read = stream.read(buf)) != -1) {
            baos.write(buf, 0, read);
          }
          final String html = baos.toString("UTF-8");
          mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Loading the page fires `onPageFinished`, which injects the config.
              mWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
            }
          });
        } catch (final Exception e) {
          mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Read failures are reported on the UI thread, the same thread as the `WebView`
              // callbacks that report other results.
              onConsentStatusEventReceived(null, e);
            }
          });
        }
      }
    }).start();
  }

  private void doShowConsent() {
    mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      // On newer APIs the window is shown without focus while the immersive flags are applied. It
      // is made focusable again right after `show()`, so the page can take input.
      mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      mDialog.getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
      }
    });

    mDialog.show();
    // A dialog that is still not showing after `show()` is reported as an error, which also clears
    // the listener.
    if (!mDialog.isShowing()) {
      onConsentStatusEventReceived(null, new Exception("Consent form could not be displayed."));
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
  }

  private void onConsentStatusEventReceived(
    final String status,
    final Throwable e) {

    // Delivers the result once, then drops the listener so later results go nowhere.
    mListener.get().onConsentStatusReceived(status, e);
    mListener.set(NullConsentListener.INSTANCE);
  }

  /**
   * Copies every config key, fills `app_name` and `app_icon` from the package when they are absent
   * or empty, and sets `plat`. For example, `{"app_name":""}` is sent with the app's label in its
   * place.
   */
  private void updateDialogContent(WebView v) {
    final JSONObject jsondata = new JSONObject();
    try {
      if (mConfig != null) {
        Iterator<String> keysItr = mConfig.keys();
        while (keysItr.hasNext()) {
          String key = keysItr.next();
          jsondata.put(key, mConfig.get(key));
        }
      }
      final String appName = jsondata.optString("app_name");
      final String appIcon = jsondata.optString("app_icon");
      if (TextUtils.isEmpty(appName)) {
        jsondata.put("app_name", getApplicationName(mActivity));
      }
      if (TextUtils.isEmpty(appIcon)) {
        jsondata.put("app_icon", getAppIconURIString(mActivity));
      }
      jsondata.put("plat", "android");
    } catch (JSONException ex) {
      throw Common.propagate(ex);
    }
    v.loadUrl(createJavascriptCommandAndDismissOnError("setUpConsentDialog", jsondata.toString()));
  }

  /**
   * A non-empty status without `Error` does nothing here. An empty or error status ends the flow,
   * but the dialog stays open.
   */
  private void handleLoadComplete(final String status) {
    if (TextUtils.isEmpty(status)) {
      onConsentStatusEventReceived(null, new Exception("No information"));
    } else if (status.contains("Error")) {
      onConsentStatusEventReceived(null, new Exception(status));
    }
  }

  /**
   * Opens the link in an outside app while the dialog stays up. A missing URL, or no app able to
   * handle it, ends the flow with an error.
   */
  private void handleOpenBrowser(final String url) {
    if (TextUtils.isEmpty(url)) {
      onConsentStatusEventReceived(null, new Exception("No valid URL for browser navigation."));
      return;
    }
    try {
      mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      onConsentStatusEventReceived(null, new Exception("No Activity found to handle browser intent."));
    }
  }

  /**
   * The dialog is always closed first. A status without `Error` is then passed on as the user's
   * result.
   */
  private void handleDismiss(final String status) {
    mDialog.dismiss();
    if (TextUtils.isEmpty(status)) {
      onConsentStatusEventReceived(null, new Exception("No information provided."));
    } else if (status.contains("Error")) {
      onConsentStatusEventReceived(null, new Exception(status));
    } else {
      onConsentStatusEventReceived(status, null);
    }
  }

  private void handleEvent(final String status) {
    // Intermediate events go to the same listener without clearing it, so any number may arrive
    // before the final status.
    mListener.get().onConsentEventReceived(status);
  }
}
