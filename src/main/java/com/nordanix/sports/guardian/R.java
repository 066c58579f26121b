package com.nordanix.sports.guardian;

public final class R
{
	private R()
	{
		// not used
	}
}
