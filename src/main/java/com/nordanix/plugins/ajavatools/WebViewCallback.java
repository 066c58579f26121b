/*
 * Registered in WebActivity.sCallbacks and told the URL of each page that finishes loading.
 */
package com.nordanix.plugins.ajavatools;

public interface WebViewCallback {
    void onWebViewEvent(String eventUrl);
}
