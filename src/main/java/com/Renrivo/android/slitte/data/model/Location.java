package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The venue as the server knows it: its location id, its Facebook page and the account that its
 * card accounting runs under.
 */
public class Location
{
	private int m_iLocationId = 0;
	private String m_strFaceBookId = null;
	private int m_iAccountingTypeId = 0;
	private String m_strTobitNetName = null;

	/**
	 * Reads "LocationID", "FacebookID", "AccountingTypeID" and "TobitNetName"; a missing or null
	 * key keeps the default.
	 */
	public Location(JSONObject _jsonLocation)
	{
		Logger.enter();
		try
		{
			if (!_jsonLocation.isNull("LocationID"))
			{
				m_iLocationId = _jsonLocation.getInt("LocationID");
			}
			if (!_jsonLocation.isNull("FacebookID"))
			{
				m_strFaceBookId = _jsonLocation.getString("FacebookID");
			}
			if (!_jsonLocation.isNull("AccountingTypeID"))
			{
				m_iAccountingTypeId = _jsonLocation.getInt("AccountingTypeID");
			}
			if (!_jsonLocation.isNull("TobitNetName"))
			{
				m_strTobitNetName = _jsonLocation.getString("TobitNetName");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public int getLocationId()
	{
		return m_iLocationId;
	}

	public String getFaceBookId()
	{
		return m_strFaceBookId;
	}

	public int getAccountingTypeId()
	{
		return m_iAccountingTypeId;
	}

	public String getTobitNetName()
	{
		return m_strTobitNetName;
	}
}
