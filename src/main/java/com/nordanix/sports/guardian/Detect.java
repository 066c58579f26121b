/*
 * Anti-cheat check that looks for one particular tool among the installed apps and reports a
 * failure reason as a string. The check walks every installed application and keeps only
 * non-system apps whose signature hash matches a stored value and that request a superuser-style
 * permission. For those apps it also scans the APK's classes.dex for a marker string.
 * AsynchronousCheck must run first: it stores the activity whose PackageManager the scan uses and
 * sets the shared detected flag. Other code can raise the emulator and generic failure flags
 * through the setters, and wasDetectedOrFailed turns all three flags into one message.
 */
package com.nordanix.sports.guardian;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Detect
{
	final static String GameGuardianSUPermission = "ACCESS_SUPERUSER";
	final static String GameGuardianUniqueString = "catch  me  if  you  can";
	final static String GameGuardianVersion = "73";
	final static String GameGuardianHash = "-672009692";
	
	final static String GameGuardianFail = "Game Guardian Detected";
	final static String A4AFail = "A4A Guard fail";
	final static String EmulatorFail = "Emulator Detected";
	
	/**
	 * Shared static flags are read by wasDetectedOrFailed. Only the scan sets detected, and only
	 * the setters set fail and emulatorDetected. No path clears any of them.
	 */
	static boolean detected = false;
	static boolean fail = false;
	static boolean emulatorDetected = false;
	static Activity parentActivity = null;

	private static boolean filterPackageName(PackageInfo packageInfo, ApplicationInfo info)
	{
		// Keeps an app only if it lacks FLAG_SYSTEM and its package name does not contain
		// "com.android" anywhere.
		return ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) && (info.packageName.indexOf("com.android") == -1);
	}
	
	private static boolean checkSignatureHash(PackageInfo packageInfo)
	{
		Signature[] signatures = packageInfo.signatures;
		
		boolean detectedHack = false;
		
		for (Signature signature : signatures)
		{
			// Compares the platform hash code of each signature with the stored constant. The
			// first match ends the loop.
			int hashCode = signature.hashCode();
	
			int hash = Integer.parseInt(Detect.GameGuardianHash);
	
			if (hashCode == hash)
			{
				detectedHack = true;
				break;
			}
			
		}
		
		return detectedHack;
	}
	
	static boolean checkVersionString(PackageInfo packageInfo)
	{
		// Starts as a match, and any failed test clears it. The first two characters of
		// versionName must equal "73": "73.1" matches, while "7.3" fails at the second character.
		boolean detectedHack = true;
		
		if (packageInfo.versionName.length() < 2)
		{
			detectedHack = false;
		}
		else if (packageInfo.versionName.charAt(0) != Detect.GameGuardianVersion.charAt(0))
		{
			detectedHack = false;
		}
		else if (packageInfo.versionName.charAt(1) != Detect.GameGuardianVersion.charAt(1))
		{
			detectedHack = false;
		}
		
		return detectedHack;
	}
	
	private static boolean checkForSuperUserPermission(PackageInfo packageInfo)
	{
		String[] perms = packageInfo.requestedPermissions;

		// requestedPermissions is null when the package declares no permissions.
		if (perms == null)
		{
			return false;
		}
		
		boolean detectedHack = false;
		
		for (String perm : perms)
		{
			// A substring test, so any full permission name that contains the fragment counts.
			if (perm.indexOf(Detect.GameGuardianSUPermission) != -1)
			{
				detectedHack = true;
				break;
			}
		}
		
		return detectedHack;
	}
	
	// Scans the package's classes.dex for the marker string.
	private static boolean unzipApk(PackageInfo packageInfo) 
	{
		Log.d("com.nordanix.sports.guardian", "unzipApk");

		// The archive at sourceDir is opened as a zip, and try-with-resources closes it on every
		// return path.
		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
				new FileInputStream(packageInfo.applicationInfo.sourceDir))))
		{
			ZipEntry ze;

			byte[] buffer = new byte[1024*4];
			int length, kept = 0;

			while ((ze = zis.getNextEntry()) != null) 
			{
				// Only the entry named exactly classes.dex is scanned, and the loop stops after
				// it.
				if (ze.getName().equals("classes.dex"))
				{
					// The read is appended to the bytes kept from the previous one, so a marker
					// that spans two reads is still found, and bytes past the read are not scanned.
					while ((length = zis.read(buffer, kept, buffer.length - kept)) != -1)
					{
						length += kept;
						// length now counts the kept bytes plus the new read, and i stops where a
						// full 23-byte window still fits.
						for (int i = 0; i <= length - Detect.GameGuardianUniqueString.length(); i++)
						{
							boolean found = true;
							
							if (buffer[i] != Detect.GameGuardianUniqueString.charAt(0))
								found = false;
							else if (buffer[i + 1] != Detect.GameGuardianUniqueString.charAt(1))
								found = false;
							else if (buffer[i + 2] != Detect.GameGuardianUniqueString.charAt(2))
								found = false;
							else if (buffer[i + 3] != Detect.GameGuardianUniqueString.charAt(3))
								found = false;
							else if (buffer[i + 4] != Detect.GameGuardianUniqueString.charAt(4))
								found = false;
							else if (buffer[i + 7] != Detect.GameGuardianUniqueString.charAt(7))
								found = false;
							else if (buffer[i + 8] != Detect.GameGuardianUniqueString.charAt(8))
								found = false;

							if (found)
							{
								return true;
							}
						}
						// Keeps the last 22 bytes (one less than the marker length), or fewer when
						// the data is shorter. After a full 4096-byte buffer, 22 bytes move to the
						// front and the next read fills the other 4074.
						kept = Math.min(length, Detect.GameGuardianUniqueString.length() - 1);
						System.arraycopy(buffer, length - kept, buffer, 0, kept);
					}
					
					break;
				}
			}
		}
		catch (IOException e)
		{

		}
		
		return false;
	}
	
	private static boolean detectGameGuardianPackage()
	{
		PackageManager pm = parentActivity.getPackageManager();     
		 
		boolean detected = false;
		
		// The checks run from cheapest to most costly, so the APK is read only for apps that pass
		// all three.
		for (ApplicationInfo info : pm.getInstalledApplications(PackageManager.GET_META_DATA))
		{
			try
			{
				// These flags make signatures and requestedPermissions available to the checks.
				PackageInfo packageInfo = pm.getPackageInfo(info.packageName, (PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS));
				
				if (!filterPackageName(packageInfo, info))
					continue;
				
				if (!checkSignatureHash(packageInfo))
					continue;
							
				if (!checkForSuperUserPermission(packageInfo))
					continue;
			
				if (unzipApk(packageInfo))
				{
					detected = true;
					break;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{

			}
		}
		
		return detected;
	}

	public static void AsynchronousCheck(Activity parentActivity)
	{
		// With a null activity nothing is posted and detected keeps its value. Otherwise the scan
		// runs on that activity's UI thread.
		Detect.parentActivity = parentActivity;
		
		if (Detect.parentActivity != null)
		{
			Detect.parentActivity.runOnUiThread(new Runnable() 
			{
	            public void run() 
	            {
	            	if (detectGameGuardianPackage())
	            	{
	            		detected = true;
	            	}
	            }
			});
		}
	}
	
	public static String wasDetectedOrFailed()
	{
		// When several flags are set, the order decides the result: detected first, then emulator,
		// then the generic failure, and the empty string when none is set.
		if (detected)
			return GameGuardianFail;
		else if (emulatorDetected)
			return EmulatorFail;
		else if (fail)
			return A4AFail;
		else
			return "";
	}
	
	public static void setFail()
	{
		Detect.fail = true;
	}
	
	public static void setEmualator()
	{
		Detect.emulatorDetected = true;
	}
}
