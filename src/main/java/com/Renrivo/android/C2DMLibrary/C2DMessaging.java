package com.Renrivo.android.C2DMLibrary;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.Renrivo.android.helpers.Logger;

/**
 * Registers the device for push messages with Google's push service (C2DM): the service answers
 * with a registration intent (Globals.C2DM_REGISTRATION_INTENT) to the app's push receiver, a
 * C2DMBaseReceiver, which hands the id on to the venue's server.
 */
public class C2DMessaging
{
	private static final String	REQUEST_REGISTRATION_INTENT	= "com.google.android.c2dm.intent.REGISTER";
	private static final String	GSF_PACKAGE					= "com.google.android.gsf";
	private static final String	EXTRA_APPLICATION			= "app";
	private static final String	EXTRA_SENDER				= "sender";

	/**
	 * Asks the push service for the registration id of this device; the answer goes to the app's
	 * push receiver.
	 * @param _strSenderId id of the sender whose pushes the app gets
	 * @param _preferences the app's preferences; the app keeps the registration's status itself,
	 *            so nothing is needed from them here
	 */
	public static void registerDeviceForC2DM(Context _context, String _strSenderId, SharedPreferences _preferences)
	{
		Logger.enter();
		Intent intent = new Intent(REQUEST_REGISTRATION_INTENT);
		intent.setPackage(GSF_PACKAGE);
		// the push service tells the app apart by this intent
		intent.putExtra(EXTRA_APPLICATION, PendingIntent.getBroadcast(_context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra(EXTRA_SENDER, _strSenderId);
		_context.startService(intent);
	}
}
