package com.Renrivo.android.slitte.manager;

import android.util.SparseArray;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.web.WebButtonDataHolder;

/**
 * Keeps the action bar button that a web tab asked for, by the tab's page position.
 */
public class ActionBarWebButtonManager
{
	private static ActionBarWebButtonManager		m_instance	= null;

	private SparseArray<WebButtonDataHolder>		m_saItems	= new SparseArray<WebButtonDataHolder>();

	private ActionBarWebButtonManager()
	{
		Logger.enter();
	}

	/**
	 * @return the one instance, created on first use
	 */
	public static synchronized ActionBarWebButtonManager getInstance()
	{
		Logger.enter();
		if (m_instance == null)
		{
			m_instance = new ActionBarWebButtonManager();
		}
		return m_instance;
	}

	/**
	 * @param _iPosition page position of the tab
	 * @return the tab's button, or null if it has none
	 */
	public synchronized WebButtonDataHolder getItem(int _iPosition)
	{
		Logger.enter();
		return m_saItems.get(_iPosition);
	}

	/**
	 * Sets the tab's button, replacing an earlier one.
	 */
	public synchronized void putItem(int _iPosition, WebButtonDataHolder _holder)
	{
		Logger.enter();
		m_saItems.put(_iPosition, _holder);
	}

	/**
	 * Removes the tab's button.
	 */
	public synchronized void removeItem(int _iPosition)
	{
		Logger.enter();
		m_saItems.remove(_iPosition);
	}
}
