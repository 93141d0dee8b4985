/*
 * Stand-in for Google Analytics' GoogleAnalytics (analytics service, not available here): hands
 * out trackers, whose hits are dropped.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics
{
	private static final GoogleAnalytics	INSTANCE	= new GoogleAnalytics();

	private GoogleAnalytics()
	{
	}

	public static GoogleAnalytics getInstance(Context _context)
	{
		return INSTANCE;
	}

	/**
	 * @return a tracker for the tracking id
	 */
	public Tracker getTracker(String _strTrackingId)
	{
		return new Tracker();
	}
}
