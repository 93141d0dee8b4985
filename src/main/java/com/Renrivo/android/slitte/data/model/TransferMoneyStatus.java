package com.Renrivo.android.slitte.data.model;

/**
 * Answer of the server to a money transfer: a status code and a message for the user.
 */
public class TransferMoneyStatus
{
	private int m_iStatusCode = 0;
	private String m_strStatusMessage = null;

	public int getStatusCode()
	{
		return m_iStatusCode;
	}

	public void setStatusCode(int _iStatusCode)
	{
		m_iStatusCode = _iStatusCode;
	}

	public String getStatusMessage()
	{
		return m_strStatusMessage;
	}

	public void setStatusMessage(String _strStatusMessage)
	{
		m_strStatusMessage = _strStatusMessage;
	}
}
