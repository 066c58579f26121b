/*
 * Hosts one WebView per instance inside a full-screen FrameLayout that all instances share, added
 * to the activity's content only once. Every operation is posted through Common.runOnUIThread, so
 * the view is touched only on the UI thread and a call may return before its work runs. init must
 * run first, because loadUrl, evaluateJS, setMargins and setVisibility use mWebView without a null
 * check. Each finished page load is reported to the callback with its URL, and destroy detaches
 * and clears the view.
 */
package com.nordanix.plugins.ajavatools;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.nordanix.plugins.ajavatools.util.Common;

public class WebViewPlugin {
    private final WebViewCallback mCallback;

    private WebView mWebView;
    /**
     * Static so that every plugin instance adds its web view to the same overlay, which the first
     * init creates.
     */
    private static FrameLayout layout = null;

    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;

    public WebViewPlugin(AJavaToolsPlatformEnvironment platformEnvironment, WebViewCallback callback) {
        this.mPlatformEnvironment = platformEnvironment;
        this.mCallback = callback;
    }

    public void init() {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = mPlatformEnvironment.getCurrentActivity();
                mWebView = new WebView(activity);
                // Starts hidden; only setVisibility(true) shows it.
                mWebView.setVisibility(View.GONE);
                mWebView.setFocusable(true);
                mWebView.setFocusableInTouchMode(true);

                // The overlay is created and attached only on the first init; later inits reuse
                // it.
                if (layout == null) {
                    layout = new FrameLayout(activity);
                    activity.addContentView(layout, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    layout.setFocusable(true);
                    layout.setFocusableInTouchMode(true);
                }
                layout.addView(mWebView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.NO_GRAVITY));

                mWebView.setWebChromeClient(new WebChromeClient());
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Each finished page load is forwarded with its URL, which is how the
                        // callback learns about navigation.
                        mCallback.onWebViewEvent(url);
                    }
                });

                WebSettings webSettings = mWebView.getSettings();
                // Needed for evaluateJS, which runs script by loading a javascript: URL.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                mWebView.setScrollbarFadingEnabled(true);
            }
        });
    }

    public void destroy() {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    // mWebView is non-null only after an init run, which also created layout;
                    // clearing the field makes a second destroy do nothing.
                    layout.removeView(mWebView);
                    mWebView.destroy();
                    mWebView = null;
                }
            }
        });
    }

    public void loadUrl(final String url) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    public void evaluateJS(final String js) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The script runs in the current page, and no result comes back to the caller.
                mWebView.loadUrl("javascript:" + js);
            }
        });
    }

    public void setMargins(final int left, final int top, final int right, final int bottom) {
        // The params are built on the calling thread and applied on the UI thread; for example,
        // margins (0, 100, 0, 0) leave the top 100 pixels of the overlay uncovered.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.NO_GRAVITY);
        params.setMargins(left, top, right, bottom);
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mWebView.setLayoutParams(params);
            }
        });
    }

    public void setVisibility(final boolean visibility) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (visibility) {
                    mWebView.setVisibility(View.VISIBLE);
                    // The overlay and then the web view request focus so that the shown page can
                    // take input.
                    layout.requestFocus();
                    mWebView.requestFocus();
                } else {
                    mWebView.setVisibility(View.GONE);
                }
            }
        });
    }
}
