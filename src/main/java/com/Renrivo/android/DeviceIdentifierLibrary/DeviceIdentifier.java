package com.Renrivo.android.DeviceIdentifierLibrary;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;

import java.security.SecureRandom;

/**
 * Gives the id of the device: its Android ID, or, where the device has none (or the one that many
 * devices share), a random id made once and kept in the preferences
 */
public class DeviceIdentifier
{
	/** The Android ID that a series of devices shares, so it identifies none of them */
	private static final String	SHARED_ANDROID_ID		= "9774d56d682e549c";

	/** Preference key of the random id */
	private static final String	PREF_DEVICE_IDENTIFIER	= "PREF_DEVICE_IDENTIFIER";

	/**
	 * Returns the id of the device as 16 hex digits
	 */
	public static synchronized String getDeviceIdentifier(Context _context)
	{
		Logger.enter();

		String strAndroidId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (!TextUtils.isEmpty(strAndroidId) && !SHARED_ANDROID_ID.equalsIgnoreCase(strAndroidId))
		{
			return strAndroidId;
		}

		String strDeviceIdentifier = Preferences.getPreference(_context, PREF_DEVICE_IDENTIFIER, "");

		if (TextUtils.isEmpty(strDeviceIdentifier))
		{
			strDeviceIdentifier = String.format("%016x", new SecureRandom().nextLong());
			Preferences.setPreference(_context, PREF_DEVICE_IDENTIFIER, strDeviceIdentifier);
		}

		return strDeviceIdentifier;
	}
}
