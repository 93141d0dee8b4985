package com.Renrivo.android.slitte.events;

/**
 * A message to show to the user as a notification (crouton).
 */
public class OnShowNotificationEvent
{

	public OnShowNotificationEvent(String _strMessage)
	{
		m_strMessage = _strMessage;
	}

	/**
	 * @return the message text
	 */
	public String getMessage()
	{
		return m_strMessage;
	}

	private final String m_strMessage;

}
