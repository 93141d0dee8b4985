package com.Renrivo.android.slitte.events;

import android.support.v4.app.Fragment;
import com.Renrivo.android.slitte.web.WebButtonDataHolder;

/**
 * The caption button that the page of a tab asks for; a null holder removes the tab's button.
 */
public class OnSaveWebButtonMethodEvent
{

	public OnSaveWebButtonMethodEvent(Fragment _fragment, WebButtonDataHolder _webButtonDataHolder)
	{
		m_fragment = _fragment;
		m_webButtonDataHolder = _webButtonDataHolder;
	}

	/**
	 * @return the fragment of the tab
	 */
	public Fragment getFragment()
	{
		return m_fragment;
	}

	/**
	 * @return the button, or null to remove it
	 */
	public WebButtonDataHolder getWebButtonDataHolder()
	{
		return m_webButtonDataHolder;
	}

	private final Fragment m_fragment;
	private final WebButtonDataHolder m_webButtonDataHolder;

}
