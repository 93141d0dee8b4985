package com.Renrivo.android.slitte.events;

/**
 * Result of checking the delivery address, and whether the pickup times are ready.
 */
public class OnDeliveryAddressValidationEvent
{

	public OnDeliveryAddressValidationEvent(boolean _bValidate, boolean _bTimesReady)
	{
		m_bValidate = _bValidate;
		m_bTimesReady = _bTimesReady;
	}

	/**
	 * @return true if the address is valid
	 */
	public boolean isValidate()
	{
		return m_bValidate;
	}

	/**
	 * @return true if the pickup times are loaded
	 */
	public boolean isTimesReady()
	{
		return m_bTimesReady;
	}

	private final boolean m_bValidate;
	private final boolean m_bTimesReady;

}
