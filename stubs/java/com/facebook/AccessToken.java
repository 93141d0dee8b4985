/*
 * Stand-in for the Facebook SDK's AccessToken (sign-in service, not available here): a token
 * kept from an earlier sign-in, with which a stand-in Session is opened again. Stand-in tokens do
 * not expire.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken
{
	private final String		m_strToken;
	private final List<String>	m_alPermissions;

	private AccessToken(String _strToken, List<String> _alPermissions)
	{
		m_strToken = _strToken;
		m_alPermissions = _alPermissions != null ? new ArrayList<String>(_alPermissions) : new ArrayList<String>();
	}

	/**
	 * @param _strToken the token
	 * @param _dateExpires when it expires (not kept: stand-in tokens do not expire)
	 * @param _dateLastRefresh when it was last refreshed (not kept)
	 * @param _source how it was got (not kept)
	 * @param _alPermissions the permissions granted with it, null for none
	 */
	public static AccessToken createFromExistingAccessToken(String _strToken, Date _dateExpires, Date _dateLastRefresh, Object _source,
			List<String> _alPermissions)
	{
		return new AccessToken(_strToken, _alPermissions);
	}

	String getToken()
	{
		return m_strToken;
	}

	List<String> getPermissions()
	{
		return m_alPermissions;
	}
}
