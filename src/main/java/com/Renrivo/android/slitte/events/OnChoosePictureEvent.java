package com.Renrivo.android.slitte.events;

/**
 * The URL of a picture the user chose for the page's file chooser.
 */
public class OnChoosePictureEvent
{

	public OnChoosePictureEvent(String _strURL)
	{
		m_strURL = _strURL;
	}

	/**
	 * @return the URL of the chosen picture
	 */
	public String getURL()
	{
		return m_strURL;
	}

	private final String m_strURL;

}
