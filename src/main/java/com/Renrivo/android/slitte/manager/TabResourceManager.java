package com.Renrivo.android.slitte.manager;

import android.text.TextUtils;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;

import java.util.HashMap;
import java.util.Locale;

/**
 * Finds the drawable that a web tab shows as its background while its page loads. A tab names its
 * icon (e.g. "activecards"); the drawable is the one named "tab_background_" and the icon name in
 * lower case, with characters that a resource name can't hold turned into '_'. Lookups are kept,
 * since the same tabs are shown again and again.
 */
public class TabResourceManager
{
	private static final String				BACKGROUND_ICON_PREFIX	= "tab_background_";

	private static TabResourceManager		m_instance				= null;

	private HashMap<String, Integer>		m_hmResourceIds			= new HashMap<String, Integer>();

	private TabResourceManager()
	{
		Logger.enter();
	}

	/**
	 * @return the one instance, created on first use
	 */
	public static synchronized TabResourceManager getInstance()
	{
		Logger.enter();
		if (m_instance == null)
		{
			m_instance = new TabResourceManager();
		}
		return m_instance;
	}

	/**
	 * @param _strIconName the tab's icon name
	 * @return the drawable's resource id, or 0 (no image) if the tab has no icon or no drawable
	 *         belongs to it
	 */
	public synchronized int getBackgroundIconResourceIdByIconName(String _strIconName)
	{
		Logger.enter();
		if (TextUtils.isEmpty(_strIconName))
		{
			return 0;
		}

		Integer iResId = m_hmResourceIds.get(_strIconName);
		if (iResId == null)
		{
			String strResName = BACKGROUND_ICON_PREFIX + _strIconName.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_");
			iResId = SlitteApp.getAppContext().getResources()
					.getIdentifier(strResName, "drawable", SlitteApp.getAppContext().getPackageName());
			m_hmResourceIds.put(_strIconName, iResId);
		}
		return iResId;
	}
}
