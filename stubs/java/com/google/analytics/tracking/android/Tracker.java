/*
 * Stand-in for Google Analytics' Tracker (analytics service, not available here): every hit is
 * accepted and dropped.
 */
package com.google.analytics.tracking.android;

public class Tracker
{
	Tracker()
	{
	}

	public void sendView()
	{
	}

	public void sendView(String _strViewName)
	{
	}

	public void sendEvent(String _strCategory, String _strAction, String _strLabel, long _lValue)
	{
	}

	public void sendSocial(String _strNetwork, String _strAction, String _strTarget)
	{
	}

	public void sendTiming(String _strCategory, long _lInterval, String _strName, String _strLabel)
	{
	}

	public void sendException(String _strDescription, boolean _bFatal)
	{
	}

	public void setCustomDimension(int _iIndex, String _strValue)
	{
	}

	public void setExceptionParser(ExceptionParser _exceptionParser)
	{
	}
}
