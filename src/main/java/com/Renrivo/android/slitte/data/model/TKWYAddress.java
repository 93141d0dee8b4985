/*
 * Holds the name, street, house number, zip code, city, phone, remarks and GPS fields of an
 * address and turns them into a JSON object. toJSON fills a missing name from stored preferences
 * and lets a non-empty name typed in OrderArticleResManager override it. It then picks between two
 * key layouts depending on SlitteApp.isTKWY(). isNotComplete checks the required fields against
 * m_strName as it stands. Because toJSON may write the stored preference name into m_strName,
 * calling toJSON first can turn an incomplete address into a complete one.
 */
package com.Renrivo.android.slitte.data.model;

import android.text.TextUtils;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.Preferences;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TKWYAddress
{
	//member variables
	private String m_strName = null;
	private String m_strAddress = null;
	private String m_strHouseNumber = null;
	private String m_strZipCode = null;
	private String m_strCity = null;
	
	/**
	 * Free-text GPS address; it is sent only in the isTKWY layout, where it goes under GpsAddress
	 * as a plain string.
	 */
	private String m_strGPSAddress = null;
	/**
	 * Latitude and longitude are kept as strings and copied into the JSON unchanged, with no
	 * parsing or range check.
	 */
	private String m_strLatitude = null;
	private String m_strLongitude = null;
	
	private String m_strPhone = null;
	private String m_strRemarks = null;
	
	//getter/setter
	public String getName() { return m_strName; }
	public void setName(String _strName) { m_strName = _strName; }
	
	public String getAddress() { return m_strAddress; }
	public void setAddress(String _strAddress) { m_strAddress = _strAddress; }
	
	public String getHouseNumber() { return m_strHouseNumber; }
	public void setHouseNumber(String _strHouseNumber) { m_strHouseNumber = _strHouseNumber; };
	
	public String getZipCode() { return m_strZipCode; }
	public void setZipCode(String _strZipCode) { m_strZipCode = _strZipCode; }
	
	public String getCity() { return m_strCity; }
	public void setCity(String _strCity) { m_strCity = _strCity; }
	
	public String getGPSAddress() { return m_strGPSAddress; }
	public void setGPSAddress(String _strGPSAddress) { m_strGPSAddress = _strGPSAddress; }
	
	public String getLatitude() { return m_strLatitude; }
	public void setLatitude(String _strLatitude) { m_strLatitude = _strLatitude; }
	
	public String getLongitude() { return m_strLongitude; }
	public void setLongitude(String _strLongitude) { m_strLongitude = _strLongitude; }
	
	public String getPhone() { return m_strPhone; }
	public void setPhone(String _strPhone) { m_strPhone = _strPhone; }
	
	public String getRemarks() { return m_strRemarks; }
	public void setRemarks(String _strRemarks) { m_strRemarks = _strRemarks; }
	
	//methods
	public JSONObject toJSON()
	{
		Logger.enter();
		
		// Side effect: an empty name is replaced in the field itself with the stored user name or
		// person id, so later getName and isNotComplete calls see that value.
		if (TextUtils.isEmpty(m_strName))
		{
			m_strName = getNameFromPreferences();
		}
		
		// Read once up front; it is used only in the isTKWY layout and is empty unless a first or
		// last name is stored.
		String strFBUserName = getFBUserNameFromPreferences();
		
		try
		{
			JSONObject jsonAddress = new JSONObject();
			
			// Name precedence: a non-empty edit-text name wins over m_strName. For example, field
			// "A" with edit text "B" gives Name "B", field "A" with empty edit text gives "A", and
			// both empty leave the key out.
			if(!TextUtils.isEmpty(m_strName))
			{
				if(OrderArticleResManager.getInstance().getEditTextName().isEmpty())
				{
					jsonAddress.put("Name", m_strName);					
				}
				else
				{
					jsonAddress.put("Name", OrderArticleResManager.getInstance().getEditTextName());					
				}
			}
			else
			{
				if(!OrderArticleResManager.getInstance().getEditTextName().isEmpty())
				{
					jsonAddress.put("Name", OrderArticleResManager.getInstance().getEditTextName());					
				}				
			}
			
			// Each optional key is written only when its value is non-empty, so the receiver sees
			// a missing key rather than an empty string.
			if (!TextUtils.isEmpty(m_strHouseNumber)) { jsonAddress.put("HouseNumber", m_strHouseNumber); }
			if (!TextUtils.isEmpty(m_strZipCode)) { jsonAddress.put("ZipCode", m_strZipCode); }
			if (!TextUtils.isEmpty(m_strCity)) { jsonAddress.put("City", m_strCity); }
			if (!TextUtils.isEmpty(m_strPhone)) { jsonAddress.put("Phone", m_strPhone); }
			if (!TextUtils.isEmpty(m_strRemarks)) { jsonAddress.put("Remarks", m_strRemarks); }
			
			// isTKWY layout: flat keys, with the street under Address, latitude and longitude each
			// sent on its own, and GpsAddress as a string.
			if (SlitteApp.isTKWY())
			{
				if (!TextUtils.isEmpty(strFBUserName)) { jsonAddress.put("FBUserName", strFBUserName); }
				if (!TextUtils.isEmpty(m_strAddress)) { jsonAddress.put("Address", m_strAddress); }
				
				if (!TextUtils.isEmpty(m_strLatitude)) { jsonAddress.put("Latitude", m_strLatitude); }
				if (!TextUtils.isEmpty(m_strLongitude)) { jsonAddress.put("Longitude", m_strLongitude); }
				
				if (!TextUtils.isEmpty(m_strGPSAddress)) { jsonAddress.put("GpsAddress", m_strGPSAddress); }
			}
			else
			{
				// Other layout: the street goes under Street and the coordinates go into a nested
				// GpsAddress object.
				if (!TextUtils.isEmpty(m_strAddress)) { jsonAddress.put("Street", m_strAddress); }
				
				// The nested object is sent only when both coordinates are present; a latitude
				// without a longitude, or the reverse, is dropped entirely.
				if (!TextUtils.isEmpty(m_strLatitude) && !TextUtils.isEmpty(m_strLongitude))
				{
					JSONObject jsonGpsAddress = new JSONObject();
					jsonGpsAddress.put("Latitude", m_strLatitude);
					jsonGpsAddress.put("Longitude", m_strLongitude);
					
					jsonAddress.put("GpsAddress", jsonGpsAddress);
				}
			}
			
			return jsonAddress;
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		
		// Reached only when a put throws, so callers get null rather than a partly filled object.
		return null;
	}
	
	private String getNameFromPreferences()
	{
		Logger.enter();
		
		// Falls back to person_id when no user_name is stored. If both are missing the result is
		// an empty string, which toJSON treats as no name.
		String strName = Preferences.getPreference(SlitteApp.getAppContext(), "user_name", "");
		
		if (TextUtils.isEmpty(strName))
		{
			strName = Preferences.getPreference(SlitteApp.getAppContext(), "person_id", "");
		}
		
		return strName;
	}
	
	public String getFBUserNameFromPreferences()
	{
		Logger.enter();
		
		String strName = "";
		
		String strFBFirstName = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_firstname", "");
		String strFBLastName = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_lastname", "");
		
		if (!TextUtils.isEmpty(strFBFirstName))
		{
			strName += strFBFirstName;
		}
		
		// The space is added only between two parts: first "F" and last "L" give "F L", a single
		// stored part is returned alone, and neither part yields an empty string.
		if (!TextUtils.isEmpty(strFBLastName))
		{
			if (!TextUtils.isEmpty(strName))
			{
				strName += " ";
			}
			
			strName += strFBLastName;
		}
		
		return strName;
	}
	
	public boolean isNotComplete()
	{
		// Address, name and city are always required, and zip code and house number are required
		// only when SlitteApp.isOrderLocation() is false. An empty string counts as missing just
		// like null.
		if (m_strAddress == null || m_strAddress.isEmpty() || m_strName == null || m_strName.isEmpty() || m_strCity == null || m_strCity.isEmpty()
				|| (!SlitteApp.isOrderLocation() && (m_strZipCode == null || m_strZipCode.isEmpty() || m_strHouseNumber == null || m_strHouseNumber.isEmpty())))
		{
			return true;
		}
		
		return false;
	}
}
