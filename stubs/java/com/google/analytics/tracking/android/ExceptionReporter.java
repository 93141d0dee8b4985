/*
 * Stand-in for Google Analytics' ExceptionReporter (analytics service, not available here): an
 * uncaught exception handler whose report is dropped; it hands the exception on to the handler
 * it wraps, or, with none, prints it as the JVM does.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler
{
	private final Thread.UncaughtExceptionHandler	m_originalHandler;

	/**
	 * @param _tracker the tracker that gets the reports
	 * @param _serviceManager the analytics service
	 * @param _originalHandler the handler that gets the exception afterwards, may be null
	 * @param _context the app's context
	 */
	public ExceptionReporter(Tracker _tracker, GAServiceManager _serviceManager, Thread.UncaughtExceptionHandler _originalHandler,
			Context _context)
	{
		m_originalHandler = _originalHandler;
	}

	public void setExceptionParser(ExceptionParser _exceptionParser)
	{
	}

	@Override
	public void uncaughtException(Thread _thread, Throwable _throwable)
	{
		if (m_originalHandler != null)
		{
			m_originalHandler.uncaughtException(_thread, _throwable);
		}
		else
		{
			// no handler before it (a plain JVM): report it the way the JVM does
			System.err.print("Exception in thread \"" + _thread.getName() + "\" ");
			_throwable.printStackTrace();
		}
	}
}
