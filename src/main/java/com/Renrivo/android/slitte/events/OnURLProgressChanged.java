package com.Renrivo.android.slitte.events;

/**
 * Loading progress of a tab's page.
 */
public class OnURLProgressChanged
{

	public OnURLProgressChanged(int _iProgress)
	{
		m_iProgress = _iProgress;
	}

	/**
	 * @return the progress in percent
	 */
	public int getProgress()
	{
		return m_iProgress;
	}

	private final int m_iProgress;

}
