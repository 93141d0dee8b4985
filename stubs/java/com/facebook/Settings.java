/*
 * Stand-in for the Facebook SDK's Settings (sign-in service, not available here): names the SDK
 * in the app's debug dialog, which here is the stand-in.
 */
package com.facebook;

public final class Settings
{
	private Settings()
	{
	}

	/**
	 * @return the version of the stand-in SDK
	 */
	public static String getSdkVersion()
	{
		return "stand-in";
	}
}
