package com.Renrivo.android.slitte.events;

/**
 * Starts the order's timer.
 */
public class OnStartTimerEvent
{

	public OnStartTimerEvent(int _iBlockTime)
	{
		m_iBlockTime = _iBlockTime;
	}

	/**
	 * @return the time in seconds, none when 0 or less
	 */
	public int getBlockTime()
	{
		return m_iBlockTime;
	}

	private final int m_iBlockTime;

}
