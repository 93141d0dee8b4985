package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service place to order from (pick-up or delivery): its id, its name and the text of its extra
 * charge.
 */
public class Place
{
	private int m_iPlaceId = 0;
	private String m_strPlaceName = null;
	private String m_strExtraCharge = null;

	/**
	 * Reads "PlaceID", "PlaceName" and "ExtraCharge"; a missing or null key keeps the default.
	 */
	public Place(JSONObject _jsonPlace)
	{
		Logger.enter();
		try
		{
			if (!_jsonPlace.isNull("PlaceID"))
			{
				m_iPlaceId = _jsonPlace.getInt("PlaceID");
			}
			if (!_jsonPlace.isNull("PlaceName"))
			{
				m_strPlaceName = _jsonPlace.getString("PlaceName");
			}
			if (!_jsonPlace.isNull("ExtraCharge"))
			{
				m_strExtraCharge = _jsonPlace.getString("ExtraCharge");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public int getPlaceId()
	{
		return m_iPlaceId;
	}

	public String getPlaceName()
	{
		return m_strPlaceName;
	}

	public String getExtraCharge()
	{
		return m_strExtraCharge;
	}
}
