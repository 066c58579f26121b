/*
 * Reports the active network type as a small int code and opens URLs in WebActivity with a
 * callback. The callback is stored in WebActivity.sCallbacks under a fresh id, which travels in
 * the intent extra "id". It is removed again if starting the activity throws.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AJTInternet {
	/**
	 * Codes returned by getNetworkReachability; the mobile and wifi codes are the
	 * ConnectivityManager type plus one.
	 */
	public static final int REACHABILITY_NOT_REACHABLE = 0;
	public static final int REACHABILITY_MOBILE = 1;
	public static final int REACHABILITY_WIFI = 2;
	public static final int REACHABILITY_OTHER = 3;

	private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.AJTInternet");
	private final Context mContext;
	private final AJavaToolsPlatformEnvironment mPlatformEnvironment;

	public AJTInternet(final AJavaToolsPlatformEnvironment platformEnvironment) {
		mPlatformEnvironment = platformEnvironment;
		mContext = mPlatformEnvironment.getCurrentActivity().getApplicationContext();
	}

	public int getNetworkReachability() {
		int reachableType = REACHABILITY_NOT_REACHABLE;

		try {
			final ConnectivityManager conMan = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo info = conMan.getActiveNetworkInfo();

			reachableType = REACHABILITY_NOT_REACHABLE;
			if ((info != null) && (info.isConnected())) {
				final int type = info.getType();

				switch (type) {
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_WIFI:
					// TYPE_MOBILE is 0 and TYPE_WIFI is 1, so this gives 1 and 2, matching
					// REACHABILITY_MOBILE and REACHABILITY_WIFI.
					reachableType = type + 1; // +1, because REACHABILITY_NOT_REACHABLE=0
					break;
				default:
					reachableType = REACHABILITY_OTHER;
					break;
				}
			}
		} catch (final Exception e) {
			// Any failure, such as a missing permission, leaves the result at
			// REACHABILITY_NOT_REACHABLE.
			mLog.warn("android.permission.ACCESS_NETWORK_STATE not available?", e);
		}

		return reachableType;
	}

	public void loadWebView(final String urlString, final WebViewCallback callback) {
		mLog.trace("loadWebView({}, {})", urlString, callback);

		// The default Object.toString, the class name plus a hash code, serves as the map key.
		final String id = new Object().toString();

		final Intent intent = new Intent(mContext, WebActivity.class)
		.setAction(Intent.ACTION_VIEW)
		.setData(Uri.parse(urlString))
		.putExtra("id", id);

		WebActivity.sCallbacks.put(id, callback);
		try {
			mPlatformEnvironment.getCurrentActivity().startActivity(intent);
		} catch (final RuntimeException e) {
			WebActivity.sCallbacks.remove(id);
			throw e;
		}
	}
}
