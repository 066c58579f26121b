package com.nordanix.plugins.ajavatools;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Full-screen page started by AJTInternet.loadWebView: loads the intent's data URL and reports each
 * finished page to the callback registered under the intent's "id" extra.
 */
public class WebActivity extends Activity {
    /** Written on the caller's thread, read on the UI thread. */
    public static final Map<String, WebViewCallback> sCallbacks = new ConcurrentHashMap<String, WebViewCallback>();

    private String mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mId = getIntent().getStringExtra("id");
        final WebViewCallback callback = mId != null ? sCallbacks.get(mId) : null;

        final WebView webView = new WebView(this);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (callback != null) {
                    callback.onWebViewEvent(url);
                }
            }
        });
        setContentView(webView);
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getData().toString());
        }
    }

    @Override
    protected void onDestroy() {
        // A recreated activity (rotation) keeps reporting to the same callback.
        if (mId != null && !isChangingConfigurations()) {
            sCallbacks.remove(mId);
        }
        super.onDestroy();
    }
}
