package com.Renrivo.android.slitte.events;

/**
 * Asks the payment view to show the changed order again.
 */
public class OnPaymentViewUpdateEvent
{

	public OnPaymentViewUpdateEvent(int _iType)
	{
		m_iType = _iType;
	}

	/**
	 * @return the value given by the poster (the order adapter always gives 0)
	 */
	public int getType()
	{
		return m_iType;
	}

	private final int m_iType;

}
