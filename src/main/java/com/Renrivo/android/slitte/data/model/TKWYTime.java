package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.helpers.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A time offered for pick-up or delivery: the time in seconds, sent with the order, and the text
 * shown for it.
 */
public class TKWYTime
{
	private long m_lTime = 0;
	private String m_strText = null;

	/**
	 * Reads "Time" and "Text"; a missing or null key keeps the default.
	 */
	public TKWYTime(JSONObject _jsonTime)
	{
		Logger.enter();
		try
		{
			if (!_jsonTime.isNull("Time"))
			{
				m_lTime = _jsonTime.getLong("Time");
			}
			if (!_jsonTime.isNull("Text"))
			{
				m_strText = _jsonTime.getString("Text");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public long getTime()
	{
		return m_lTime;
	}

	public String getText()
	{
		return m_strText;
	}
}
