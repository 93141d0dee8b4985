package com.Renrivo.android.slitte.events;

/**
 * Whether a tab's page is loading, so the main activity can show it.
 */
public class OnProgressBarActiveEvent
{

	public OnProgressBarActiveEvent(boolean _bActive)
	{
		m_bActive = _bActive;
	}

	/**
	 * @return true while a page loads
	 */
	public boolean getActive()
	{
		return m_bActive;
	}

	private final boolean m_bActive;

}
