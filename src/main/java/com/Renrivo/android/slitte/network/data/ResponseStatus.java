package com.Renrivo.android.slitte.network.data;

import com.Renrivo.android.helpers.Logger;

import org.json.JSONObject;

/**
 * Status part of a server answer: a code (0 is success, see ResponseStatusType) and a message for
 * the user.
 */
public class ResponseStatus
{

	private int m_iStatusCode = 0;
	private String m_strStatusMessage = null;

	/**
	 * Reads "StatusCode" and "StatusMessage"; a missing code counts as -1, a missing or null message
	 * stays null.
	 */
	public ResponseStatus(JSONObject _jsonResponseStatus)
	{
		Logger.enter();

		m_iStatusCode = _jsonResponseStatus.optInt("StatusCode", -1);
		if (!_jsonResponseStatus.isNull("StatusMessage"))
		{
			m_strStatusMessage = _jsonResponseStatus.optString("StatusMessage");
		}
	}

	public int getStatusCode()
	{
		return m_iStatusCode;
	}

	public String getStatusMessage()
	{
		return m_strStatusMessage;
	}
}
