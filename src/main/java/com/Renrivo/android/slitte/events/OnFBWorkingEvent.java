/*
 * Immutable event with three flags fixed at construction; only the logged-in flag is current,
 * while the progress and completion flags are annotated deprecated but still stored and returned.
 */
package com.Renrivo.android.slitte.events;

public class OnFBWorkingEvent
{
	@Deprecated
	private final boolean m_bShowProgress;
	@Deprecated
	private final boolean m_bIsCompleted;

	private final boolean m_bIsLogedIn;

	/**
	 * Arguments are progress, completed, logged-in in that order, all plain booleans, so a swapped
	 * pair still compiles.
	 */
	public OnFBWorkingEvent(boolean _bShowProgess, boolean _bIsCompleted, boolean _bIsLogedIn)
	{
		m_bShowProgress = _bShowProgess;
		m_bIsCompleted = _bIsCompleted;
		m_bIsLogedIn = _bIsLogedIn;
	}

	/**
	 * @return the bShowProgress
	 */
	@Deprecated
	public boolean isShowProgress()
	{
		return m_bShowProgress;
	}

	/**
	 * @return the bIsCompleted
	 */
	@Deprecated
	public boolean isCompleted()
	{
		return m_bIsCompleted;
	}

	/**
	 * @return the bIsLogedIn
	 */
	public boolean isLogedIn()
	{
		return m_bIsLogedIn;
	}
}
