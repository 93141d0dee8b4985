/*
 * Stand-in for Google Play services' ConnectionResult (not available here): the result code of
 * connecting a client of the stand-in services.
 */
package com.google.android.gms.common;

public class ConnectionResult
{
	/** The services can be used. */
	public static final int	SUCCESS			= 0;
	/** The device has no location service to hand on to. */
	public static final int	SERVICE_MISSING	= 1;

	private final int		m_iErrorCode;

	public ConnectionResult(int _iErrorCode)
	{
		m_iErrorCode = _iErrorCode;
	}

	/**
	 * @return SUCCESS or SERVICE_MISSING
	 */
	public int getErrorCode()
	{
		return m_iErrorCode;
	}
}
