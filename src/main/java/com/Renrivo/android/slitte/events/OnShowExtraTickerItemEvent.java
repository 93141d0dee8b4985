/*
 * Immutable event pairing a TickerFragment list-item tag with a show flag, both fixed at
 * construction, so a subscriber learns which extra ticker item to show or hide.
 */
package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.fragments.TickerFragment;

public class OnShowExtraTickerItemEvent
{

	public OnShowExtraTickerItemEvent(TickerFragment.eListItemTag _eListTag, boolean _bShow)
	{
		m_eListTag = _eListTag;
		m_bShow = _bShow;
	}

	/**
	 * @return the eListTag
	 */
	public TickerFragment.eListItemTag getListTag()
	{
		return m_eListTag;
	}

	/**
	 * @return the bShow
	 */
	public boolean isShow()
	{
		return m_bShow;
	}

	private final TickerFragment.eListItemTag m_eListTag;
	private final boolean m_bShow;

}
