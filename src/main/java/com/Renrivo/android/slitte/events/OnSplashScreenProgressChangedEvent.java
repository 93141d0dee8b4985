package com.Renrivo.android.slitte.events;

/**
 * Progress of the data loading behind the splash screen, 100 when done.
 */
public class OnSplashScreenProgressChangedEvent
{

	public OnSplashScreenProgressChangedEvent(int _iProgress)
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
