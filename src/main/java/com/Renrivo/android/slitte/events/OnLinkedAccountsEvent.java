package com.Renrivo.android.slitte.events;

/**
 * Whether loading the linked accounts has finished.
 */
public class OnLinkedAccountsEvent
{

	public OnLinkedAccountsEvent(boolean _bLinked)
	{
		m_bLinked = _bLinked;
	}

	/**
	 * @return true once the linked accounts are known
	 */
	public boolean isLinked()
	{
		return m_bLinked;
	}

	private final boolean m_bLinked;

}
