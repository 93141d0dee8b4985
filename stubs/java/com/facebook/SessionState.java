/*
 * Stand-in for the Facebook SDK's SessionState (sign-in service, not available here): the states
 * of a stand-in Session.
 */
package com.facebook;

public enum SessionState
{
	/** New, not opened. */
	CREATED,
	/** Restored with a token from saved state, not opened yet. */
	CREATED_TOKEN_LOADED,
	/** Open for the stand-in user. */
	OPENED,
	/** Closed; it can not be opened again. */
	CLOSED;

	public boolean isOpened()
	{
		return this == OPENED;
	}

	public boolean isClosed()
	{
		return this == CLOSED;
	}
}
