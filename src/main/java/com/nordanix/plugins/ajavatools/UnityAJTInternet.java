/*
 * Bridge letting Unity use internet functions with plain strings, turning a game-object name and
 * callback method name into a UnityWebViewCallback that receives results. Reachability passes
 * straight through to AJTInternet, loadWebView hands a URL to AJTInternet, and createWebView
 * builds a separate WebViewPlugin bound to the platform environment.
 */
package com.nordanix.plugins.ajavatools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes internet functionality to Unity.
 */
@SuppressWarnings("unused")
public class UnityAJTInternet {
    private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.UnityAJTInternet");
    private final AJTInternet mInternet;
    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;

    public UnityAJTInternet(AJavaToolsPlatformEnvironment platformEnvironment, AJTInternet internet) {
        mPlatformEnvironment = platformEnvironment;
        mInternet = internet;
    }

    public int getNetworkReachability() {
        return mInternet.getNetworkReachability();
    }

    public void loadWebView(String url, String gameObject, String callbackMethodName) {
        mLog.trace("loadWebView({}, {}, {})", url, gameObject, callbackMethodName);
        // A new callback is built for each call, so each load reports to its own target.
        mInternet.loadWebView(url, new UnityWebViewCallback(gameObject, callbackMethodName));
    }

    public WebViewPlugin createWebView(String gameObject, String callbackMethodName) {
        final WebViewPlugin plugin = new WebViewPlugin(mPlatformEnvironment, new UnityWebViewCallback(gameObject,
                callbackMethodName));
        // init runs before returning so the caller gets a ready plugin; every call makes a new
        // plugin.
        plugin.init();
        return plugin;
    }
}
