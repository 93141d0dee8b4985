package com.Renrivo.android.slitte.data.model;

/**
 * Result of an account action (voucher, debit, card assignment): a status code, 0 on success, and
 * the text to show the user.
 */
public class AccountResult
{
	private int m_iStatusCode = 0;
	private String m_strStatusText = null;

	public int getStatusCode()
	{
		return m_iStatusCode;
	}

	public void setStatusCode(int _iStatusCode)
	{
		m_iStatusCode = _iStatusCode;
	}

	public String getStatusText()
	{
		return m_strStatusText;
	}

	public void setStatusMessage(String _strStatusMessage)
	{
		m_strStatusText = _strStatusMessage;
	}
}
