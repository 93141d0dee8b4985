package com.Renrivo.android.slitte.events;

/**
 * Selects a tab by its index (one digit) or its name, with optional parameters for the tab's URL.
 */
public class OnSelectTapEvent
{

	public OnSelectTapEvent(String _strSelectedTab, String _strUrlParams)
	{
		m_strSelectedTab = _strSelectedTab;
		m_strUrlParams = _strUrlParams;
	}

	/**
	 * @return the tab's index or name
	 */
	public String getSelectedTabString()
	{
		return m_strSelectedTab;
	}

	/**
	 * @return parameters added to the tab's URL, or null
	 */
	public String getUrlParams()
	{
		return m_strUrlParams;
	}

	private final String m_strSelectedTab;
	private final String m_strUrlParams;

}
