/*
 * Stand-in for Google Analytics' EasyTracker (analytics service, not available here): the
 * activities hand it their context; it is accepted and dropped.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker
{
	private static final EasyTracker	INSTANCE	= new EasyTracker();

	private EasyTracker()
	{
	}

	public static EasyTracker getInstance()
	{
		return INSTANCE;
	}

	public void setContext(Context _context)
	{
	}
}
