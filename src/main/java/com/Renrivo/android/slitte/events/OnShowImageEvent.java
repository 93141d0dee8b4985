package com.Renrivo.android.slitte.events;

/**
 * Shows an image, given by URL, full screen.
 */
public class OnShowImageEvent
{

	public OnShowImageEvent(String _strImageURL)
	{
		m_strImageURL = _strImageURL;
	}

	/**
	 * @return the URL of the image
	 */
	public String getImageURL()
	{
		return m_strImageURL;
	}

	private final String m_strImageURL;

}
