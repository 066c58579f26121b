/*
 * Debug helper that copies the app's private data folder to and from a folder named internal
 * beside the given external files directory, and logs a hash code for each installed package's
 * signatures. Pull copies out and push copies back, overwriting files with the same name. Both go
 * through the recursive copyFolder, which rethrows any IOException through Common.propagate.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.nordanix.plugins.ajavatools.util.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* package */class AJTDebugUtil implements IDebugUtil {
	private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.AJTDebugUtil");
	private final Context mContext;
	private final File mExternalDstFilesDir;

	public AJTDebugUtil(final Context context, final File externalFilesDir) {
		Common.require(context != null, "context == null");
		Common.require(externalFilesDir != null, "externalFilesDir == null");

		mContext = context.getApplicationContext();
		// Resolves to a directory named internal next to externalFilesDir; the path is kept as
		// ../internal and not normalized.
		mExternalDstFilesDir = new File(externalFilesDir, "../internal");
	}

	@Override
	public void listAllSignatures() {
		mLog.trace("listAllSignatures()");

		final PackageManager pm = mContext.getPackageManager();
		for (final PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
			try {
				// The listing asked only for activities, so each package is queried again with
				// GET_SIGNATURES to fill in its signatures.
				final PackageInfo packageInfo = pm.getPackageInfo(pi.packageName, PackageManager.GET_SIGNATURES);

				for (final Signature sig : packageInfo.signatures) {
					mLog.debug("Signature: {} -> {}", pi.packageName, sig.hashCode());
				}
			} catch (final PackageManager.NameNotFoundException e) {
				// A package that is gone between the listing and the lookup is skipped.
				continue;
			}
		}
	}

	@SuppressWarnings("boxing")
	@Override
	public void pullInternalData() {
		mLog.trace("pullInternalData()");

		// The parent of getFilesDir() is the app's data root, so the folders beside files are
		// copied too.
		final File src = new File(mContext.getFilesDir().getParent());
		final File dst = mExternalDstFilesDir;

		mLog.debug("Pulling: {} to {}", src, dst);

		if (!src.exists()) {
			return;
		}
		if (!dst.exists()) {
			dst.mkdirs();
		}
		copyFolder(src, dst);
	}

	@SuppressWarnings("boxing")
	@Override
	public void pushInternalData() {
		mLog.trace("pushInternalData()");

		final File src = mExternalDstFilesDir;
		final File dst = new File(mContext.getFilesDir().getParent());

		mLog.debug("Pushing: {} to {}", src, dst);

		if (!src.exists()) {
			return;
		}
		copyFolder(src, dst);
	}

	private void copyFolder(final File src, final File dest) {
		try {

			if (src.isDirectory()) {
				if (!dest.exists()) {
					// mkdir creates only one level, but the recursion makes each parent before its
					// children.
					dest.mkdir();
				}

				String files[] = src.list();
				for (String file : files) {
					File srcFile = new File(src, file);
					File destFile = new File(dest, file);
					copyFolder(srcFile, destFile);
				}
			} else {
				try (InputStream in = new FileInputStream(src);
						OutputStream out = new FileOutputStream(dest)) {

					byte[] buffer = new byte[1024];
					int length;

					// read returns -1 at end of stream, and each chunk of up to 1024 bytes is
					// written with its actual length.
					while ((length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
				}
				mLog.debug("Copied: {} to {}", src, dest);
			}
		} catch (final IOException e) {
			throw Common.propagate(e);
		}
	}
}
