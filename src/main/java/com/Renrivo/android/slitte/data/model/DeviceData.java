/*
 * Captures the device identifier, the registration id kept in preferences, the system name, the
 * Android release and the kiosk device name when constructed. toJSON turns that snapshot into a
 * JSON object with the keys UDID, DeviceToken, SysName, SysVersion and DeviceName.
 */
package com.Renrivo.android.slitte.data.model;

import android.content.Context;
import android.os.Build;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceData
{
	private String m_strDeviceId = null;
	private String m_strDeviceToken = null;
	private String m_strSysName = null;
	private String m_strSysVersion = null;
	private String m_strDeviceName = null;
	
	public DeviceData( Context _context )
	{
		m_strDeviceId = DeviceIdentifier.getDeviceIdentifier(_context);
		m_strDeviceToken = StaticMethods.getC2DMRegistrationIDFromPrefs(_context);
		m_strSysName = "Android";
		m_strSysVersion = Build.VERSION.RELEASE;
		// The device name falls back to an empty string when the preference is not set.
		m_strDeviceName = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEVICE_NAME", "");
	}
	
	/**
	 * Values are fixed at construction, so later preference changes are not seen; a JSONException
	 * makes the method return null.
	 */
	public JSONObject toJSON()
	{
		Logger.enter();
		JSONObject jsonDeviceData = null;
		
		try
		{
			jsonDeviceData = new JSONObject();
			jsonDeviceData.put("UDID", m_strDeviceId);
			jsonDeviceData.put("DeviceToken", m_strDeviceToken);
			jsonDeviceData.put("SysName", m_strSysName);
			jsonDeviceData.put("SysVersion", m_strSysVersion);
			jsonDeviceData.put("DeviceName", m_strDeviceName);
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
			jsonDeviceData = null;
		}
	
		return jsonDeviceData;
	}
}
