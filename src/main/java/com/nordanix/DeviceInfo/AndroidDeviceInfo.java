/*
 * Static getters that return fields of android.os.Build as strings; the OS value is the numeric
 * SDK level, such as "30", not a release name.
 */
package com.nordanix.DeviceInfo;

import android.os.Build;

public class AndroidDeviceInfo
{
	public static String getDeviceMake()
	{
		return	Build.MANUFACTURER;
	}

	public static String getDeviceModel()
	{
		return	Build.MODEL;
	}

	public static String getDeviceID()
	{
		return	Build.ID;
	}

	public static String getDeviceOS()
	{
		return	String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getDeviceChipSet()
	{
		return	Build.BOARD;
	}
}
