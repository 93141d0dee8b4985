/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (not available here): the stand-in
 * services are there whenever Android's LocationManager is, which they hand on to.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil
{
	private GooglePlayServicesUtil()
	{
	}

	/**
	 * @return ConnectionResult.SUCCESS if the device has a LocationManager, else
	 *         ConnectionResult.SERVICE_MISSING
	 */
	public static int isGooglePlayServicesAvailable(Context _context)
	{
		if (_context.getSystemService(Context.LOCATION_SERVICE) != null)
		{
			return ConnectionResult.SUCCESS;
		}
		return ConnectionResult.SERVICE_MISSING;
	}

	/**
	 * No error of the stand-in can be resolved by the user (there is nothing to install or
	 * update), so there is no dialog for it.
	 *
	 * @return null
	 */
	public static Dialog getErrorDialog(int _iErrorCode, Activity _activity, int _iRequestCode)
	{
		return null;
	}
}
