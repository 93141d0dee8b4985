package com.Renrivo.android.slitte.data.model;

/**
 * Card id and password entered to assign a card to the account.
 */
public class TobitCardAssign
{
	private String m_strCardId = null;
	private String m_strPassword = null;

	public TobitCardAssign(String _strCardId, String _strPassword)
	{
		m_strCardId = _strCardId;
		m_strPassword = _strPassword;
	}

	public String getCardID()
	{
		return m_strCardId;
	}

	public String getPassword()
	{
		return m_strPassword;
	}
}
