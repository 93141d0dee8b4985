package com.Renrivo.android.slitte.events;

/**
 * Switches the NFC reading of the main activity on or off.
 */
public class OnNFCEvent
{

	public OnNFCEvent(boolean _bActivate)
	{
		m_bActivate = _bActivate;
	}

	/**
	 * @return true to switch NFC reading on
	 */
	public boolean isActivate()
	{
		return m_bActivate;
	}

	private final boolean m_bActivate;

}
