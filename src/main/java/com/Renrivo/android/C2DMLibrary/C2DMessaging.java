package com.Renrivo.android.C2DMLibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;

import java.util.UUID;

/**
 * Registers the device for push messages.
 * Google's push service (C2DM/GCM), which would hand out the registration id, can't be had here:
 * in its place the registration id is made on the device, kept in the preferences given, and
 * handed to the app's push receiver (a C2DMBaseReceiver) in the same registration answer
 * (Globals.C2DM_REGISTRATION_INTENT with "registration_id") that the push service would send. The
 * receiver then sends it on to the venue's server as usual.
 */
public class C2DMessaging
{
	private static final String	PREF_LOCAL_REGISTRATION_ID	= "C2DM_LOCAL_REGISTRATION_ID";

	/**
	 * Asks for the registration id of this device; the answer goes to the app's push receiver.
	 * @param _strSenderId id of the sender whose pushes the app gets; part of the id
	 * @param _preferences where the id is kept, so that every registration gives the same one
	 */
	public static void registerDeviceForC2DM(Context _context, String _strSenderId, SharedPreferences _preferences)
	{
		Logger.enter();
		String strRegistrationId = _preferences.getString(PREF_LOCAL_REGISTRATION_ID, null);
		if (strRegistrationId == null)
		{
			strRegistrationId = _strSenderId + ":" + UUID.randomUUID().toString();
			_preferences.edit().putString(PREF_LOCAL_REGISTRATION_ID, strRegistrationId).commit();
		}

		Intent intent = new Intent(Globals.C2DM_REGISTRATION_INTENT);
		intent.setPackage(_context.getPackageName());
		intent.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, strRegistrationId);
		_context.startService(intent);
	}
}
