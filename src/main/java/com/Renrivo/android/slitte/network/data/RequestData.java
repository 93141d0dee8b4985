package com.Renrivo.android.slitte.network.data;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.DeviceData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * General data sent as "ReqData" with nearly every request to the server: which app, site and
 * location asks, in which language, from which device, and for which user.
 */
public class RequestData
{

	private String m_strAppName = null;
	private int m_iLocationId = 0;
	private String m_strFBUserId = null;
	private String m_strFBAccessToken = null;
	private String m_strPersonId = null;
	private String m_strAppVersion = null;
	private DeviceData m_deviceData = null;
	private int m_iLanguageId = 0;
	private String m_strSiteId = null;

	public void setAppName(String _strAppName)
	{
		m_strAppName = _strAppName;
	}

	public void setLocationID(int _iLocationId)
	{
		m_iLocationId = _iLocationId;
	}

	public void setFBUserId(String _strFBUserId)
	{
		m_strFBUserId = _strFBUserId;
	}

	public void setFBAccessToken(String _strFBAccessToken)
	{
		m_strFBAccessToken = _strFBAccessToken;
	}

	public void setPersonID(String _strPersonId)
	{
		m_strPersonId = _strPersonId;
	}

	public void setAppVersion(String _strAppVersion)
	{
		m_strAppVersion = _strAppVersion;
	}

	public void setDeviceData(DeviceData _deviceData)
	{
		m_deviceData = _deviceData;
	}

	public void setLanguageId(int _iLanguageId)
	{
		m_iLanguageId = _iLanguageId;
	}

	public void setSiteId(String _strSiteId)
	{
		m_strSiteId = _strSiteId;
	}

	/**
	 * org.json drops keys put with a null value, so unset fields are left out. Returns null if
	 * building fails.
	 */
	public JSONObject toJSON()
	{
		Logger.enter();
		JSONObject jsonObject;
		try
		{
			jsonObject = new JSONObject();
			jsonObject.put("AppName", m_strAppName);
			jsonObject.put("LocationID", m_iLocationId);
			jsonObject.put("FBUserID", m_strFBUserId);
			jsonObject.put("FBAccessToken", m_strFBAccessToken);
			jsonObject.put("PersonID", m_strPersonId);
			jsonObject.put("AppVersion", m_strAppVersion);
			jsonObject.put("DeviceData", m_deviceData == null ? null : m_deviceData.toJSON());
			jsonObject.put("LanguageID", m_iLanguageId);
			jsonObject.put("SiteID", m_strSiteId);
		}
		catch (JSONException e)
		{
			jsonObject = null;
			e.printStackTrace();
		}
		return jsonObject;
	}
}
