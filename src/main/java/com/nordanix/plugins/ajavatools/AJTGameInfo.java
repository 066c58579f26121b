package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nordanix.plugins.ajavatools.util.Common;
import com.nordanix.plugins.ajavatools.util.InternalUtil;

import java.io.File;
import java.util.Map;

/**
 * Provide information about the running Android OS game.
 * 
 */
public class AJTGameInfo {
	private final Context mContext;
	private final String mMainObbName;
	private final PackageInfo mPackageInfo;

	/**
	 * Package info is looked up once. If the app's own package is not found, the exception is
	 * rethrown unchecked and construction fails.
	 */
	public AJTGameInfo(final Context context, final Map<String, Object> initParams) {
		mContext = context.getApplicationContext();
		mMainObbName = InternalUtil.mainObbFileName(initParams);

		try {
			mPackageInfo = mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			throw Common.propagate(e);
		}
	}

	/**
	 * @return app package name
	 */
	public String getPackageName() {
		return mContext.getPackageName();
	}

	/**
	 * @return app version
	 */
	public String getVersionName() {
		return mPackageInfo.versionName;
	}

	/**
	 * @return app version, as a 32bit signed integer
	 */
	public int getVersionCode() {
		return mPackageInfo.versionCode;
	}

	/**
	 * @return installed name into the internal storage for this app.
	 */
	public String getFilesPath() {
		return InternalUtil.getFilesDir(mContext).getPath();
	}

	/**
	 * @return installed name into the external storage for this app.
	 * @note this directory might not currently be writable, but it is
	 *       recommended to try to continue to use this path until failure
	 */
	public String getExternalFilesPath() {
		final File dir = InternalUtil.getExternalFilesDir(mContext);
		// Null when there is no external files directory.
		return dir != null ? dir.getPath() : null;
	}

	/**
	 * @return path to the base APK
	 */
	public String getApkPath() {
		final File apkFile = InternalUtil.getApkPath(mContext);
		// Null when no APK path is available.
		return apkFile != null ? apkFile.getAbsolutePath() : null;
	}

	/**
	 * @return path to the expansion or download obb file for this app
	 * @note Obb files are typically use for content, not code; code can be
	 *       included in either obb or apk file
	 */
	public String getObbPath(final String type) {
		// The path always comes from the main OBB name read from initParams at construction. The
		// type argument does not change it.
		final File obbFile = InternalUtil.getObbPath(mContext, mMainObbName);
		return obbFile != null ? obbFile.getAbsolutePath() : null;
	}
}
