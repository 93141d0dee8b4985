/*
 * Stand-in for Google Analytics' GAServiceManager (analytics service, not available here): the
 * one instance that the ExceptionReporter is given. There is nothing to dispatch.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager
{
	private static final GAServiceManager	INSTANCE	= new GAServiceManager();

	private GAServiceManager()
	{
	}

	public static GAServiceManager getInstance()
	{
		return INSTANCE;
	}
}
