package com.Renrivo.android.slitte.events;

import android.content.Intent;

/**
 * An NFC intent that the system delivered, passed on as it came.
 */
public class OnNFCReceivedFromSystemIntentEvent
{

	public OnNFCReceivedFromSystemIntentEvent(Intent _intent)
	{
		m_intent = _intent;
	}

	/**
	 * @return the NFC intent
	 */
	public Intent getIntent()
	{
		return m_intent;
	}

	private final Intent m_intent;

}
