package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.Globals;

/**
 * A data request has finished: which data, and whether it succeeded.
 */
public class OnUpdateCompleteEvent
{

	public OnUpdateCompleteEvent(Globals.eDataTypes _eDataType, boolean _bSuccess)
	{
		m_eDataType = _eDataType;
		m_bSuccess = _bSuccess;
	}

	/**
	 * @return the type of data that was requested
	 */
	public Globals.eDataTypes getDataType()
	{
		return m_eDataType;
	}

	/**
	 * @return true if the request succeeded
	 */
	public boolean isSuccess()
	{
		return m_bSuccess;
	}

	private final Globals.eDataTypes m_eDataType;
	private final boolean m_bSuccess;

}
